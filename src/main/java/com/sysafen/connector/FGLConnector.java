/*
 * Keeps process-wide static state: initialize records the activity, null included, and starts
 * SpecialOfferManager only when it is non-null, while setListener and getListener share one
 * listener slot that code raising events reads.
 */
package com.sysafen.connector;

import android.app.Activity;
import android.util.Log;

import com.sysafen.sdk.specialoffer.SpecialOfferManager;

/**
 * Entry point of the SDK: keeps the host activity and the listener that the SDK's events are
 * raised through, and starts the special offers.
 */
public class FGLConnector {
	private static final String TAG = "FGLSDK::FGLConnector";

	private static Activity mActivity = null;
	private static FGLEventListener mListener = null;

	public static void initialize(Activity activity) {
		Log.d(TAG, "initialize");
		mActivity = activity;

		if (activity != null) {
			SpecialOfferManager.onCreate(activity);
		}
	}

	public static void setListener(FGLEventListener listener) {
		mListener = listener;
	}

	public static FGLEventListener getListener() {
		return mListener;
	}
}
