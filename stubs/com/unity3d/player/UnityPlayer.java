/*
 * Stand-in for Unity's UnityPlayer: Unity's engine is not part of this project. UnitySendMessage
 * writes one log line naming the game object, method and argument that the game would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	/**
	 * Unity's version hands the message to the engine's scene, but this one only logs it, so no
	 * script method ever runs.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
	}
}
