/*
 * Checks FGLUnityConnector's bridge between FGLConnector and Unity. Initialize must always install
 * a listener but broadcast only when given an activity. Listener events must become
 * UnitySendMessage lines logged under UnityPlayer.TAG, and pause and resume must broadcast only
 * when given an activity. Broadcasts are read from Robolectric's record of sent intents, which
 * setUp clears.
 */
package com.sysafen.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.connector.FGLConnector;
import com.sysafen.connector.FGLEventListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FGLUnityConnectorTest {
	private Activity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared so the broadcast lists hold only this test's intents.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}

	private List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}

	@Test
	public void initializeRegistersListenerAndBroadcastsOnlyWithActivity() {
		// Clearing the listener first shows that initialize(null) itself installs one.
		FGLConnector.setListener(null);
		FGLUnityConnector.initialize(null);
		assertNotNull(FGLConnector.getListener());
		assertEquals(Arrays.asList(), broadcasts());

		FGLUnityConnector.initialize(mActivity);
		assertEquals(Arrays.asList("com.sysafen.HOSTAPP_INITIALIZE"), broadcasts());
	}

	@Test
	public void eventsReachTheMessageTarget() {
		FGLUnityConnector.initialize(null);
		FGLEventListener listener = FGLConnector.getListener();
		// Cleared after initialize, so only the three messages below are compared.
		ShadowLog.clear();

		listener.onInterstitialAdDismissed();
		listener.onSuccessRewardGranted("gold");
		// Until setMessageTarget is called, messages go to _undefined_; the first two calls show
		// this, and the third goes to AdsManager.
		FGLUnityConnector.setMessageTarget("AdsManager");
		// A negative amount is passed through as its text, "-3"; events without an argument send
		// an empty string.
		listener.onVirtualCurrencyGranted(-3);

		List<String> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
				.map(item -> item.msg).collect(Collectors.toList());
		assertEquals(Arrays.asList(
				"UnitySendMessage(_undefined_, AdsorbOnInterstitialAdDismissedCallback, \"\")",
				"UnitySendMessage(_undefined_, AdsorbOnSuccessRewardGrantedCallback, \"gold\")",
				"UnitySendMessage(AdsManager, AdsorbOnVirtualCurrencyGrantedCallback, \"-3\")"), messages);
	}

	@Test
	public void pauseAndResumeBroadcastOnlyWithActivity() {
		FGLUnityConnector.pause(null);
		FGLUnityConnector.resume(null);
		assertEquals(Arrays.asList(), broadcasts());

		FGLUnityConnector.pause(mActivity);
		FGLUnityConnector.resume(mActivity);
		assertEquals(Arrays.asList("com.sysafen.HOSTAPP_PAUSE", "com.sysafen.HOSTAPP_RESUME"), broadcasts());
	}
}
