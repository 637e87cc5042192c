/*
 * Runs the whole Unity-side flow as one JUnit test, with the offers and IP services served locally
 * by StandInServices. It sets the meta-data and initializes through FGLUnityConnector. For each
 * placement it waits for the offer, shows it, builds the started PretioActivity by hand, finishes
 * it and waits for a fresh load, then pauses and resumes. Instead of asserting most results, it
 * prints the broadcasts and the tracking and UnityPlayer log lines.
 */
package com.sysafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sysafen.sdk.pretio.PretioActivity;
import com.sysafen.sdk.specialoffer.SpecialOfferManager;
import com.sysafen.stubs.StandInServices;
import com.sysafen.unityconnector.FGLUnityConnector;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, which no registry serves: a game's player activity starts the SDK, shows
 * both offers and pauses and resumes. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Given both to the meta-data and to StandInServices.start; with keys that differ, the local
	 * offers service answers 403 and no offer loads.
	 */
	private static final String KEY = "example-publisher";

	private Activity mActivity;
	private StandInServices mServices;

	@Test
	public void run() throws Exception {
		// 1. the game's player activity, with the meta-data of its manifest
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkHost.setMetaData(mActivity, KEY, "games", false);

		// 2. the offers and public-IP services
		mServices = StandInServices.start(KEY);
		// The finally stops the local server even when an offer fails to load and an
		// AssertionError is thrown.
		try {
			// 3. what the game's scripts call
			FGLUnityConnector.initialize(mActivity);
			// Names the Unity object that SDK events are sent to; before this call they go to
			// _undefined_, as FGLUnityConnectorTest shows.
			FGLUnityConnector.setMessageTarget("AdsManager");

			// 4. and 5. show each offer, dismiss it and wait for the next
			showOffer("LevelCompleted", SpecialOfferManager::isSpecialOfferReady, SpecialOfferManager::showSpecialOffer);
			showOffer("PostReward", SpecialOfferManager::isPostRewardOfferReady, SpecialOfferManager::showPostRewardOffer);

			// 6. the game goes to the background and comes back
			FGLUnityConnector.pause(mActivity);
			FGLUnityConnector.resume(mActivity);
		} finally {
			mServices.stop();
		}

		System.out.println("== broadcasts sent");
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println(intent.getAction());
		}
		System.out.println("== tracking and UnityPlayer log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("FGLSDK::AdsorbEvent") || item.tag.equals("UnityPlayer")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}

	private void showOffer(String placement, BooleanSupplier ready, Runnable show) throws Exception {
		// Fails once waitUntil's 10 s limit passes, rather than hanging.
		if (!SdkHost.waitUntil(ready)) {
			throw new AssertionError(placement + " offer did not load");
		}
		System.out.println("== offers service received for " + placement + ": " + mServices.getLastRequest(placement));
		// The count before showing, so the wait below needs a load logged after the dismissal and
		// cannot be satisfied by the first one.
		long loads = SdkHost.logCount("FGLSDK::PretioSpecialOffer", "onAdLoaded: " + placement);

		show.run();
		// Robolectric records started activities without launching them, so the screen is built
		// here from the recorded intent.
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		PretioActivity screen = Robolectric.buildActivity(PretioActivity.class, started).setup().get();
		WebView web = SdkHost.offerWebView(screen);
		System.out.println("== PretioActivity loaded " + shadowOf(web).getLastLoadedUrl());
		// the back press: on a device it ends in finish()
		screen.finish();

		if (!SdkHost.waitUntil(() -> SdkHost.logCount("FGLSDK::PretioSpecialOffer", "onAdLoaded: " + placement) > loads)) {
			throw new AssertionError(placement + " offer was not loaded again");
		}
		System.out.println("== " + placement + " offer dismissed and loaded again");
	}
}
