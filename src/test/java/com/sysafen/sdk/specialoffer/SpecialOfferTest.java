/*
 * Drives SpecialOfferManager and PretioSpecialOffer through FGLUnityConnector.initialize against a
 * local StandInServices. Both classes keep static state for the whole process, so setUp resets
 * their fields by reflection and tearDown cancels leftover reload timers; a test that skipped
 * either would inherit another test's offers. The field and setField helpers read and write static
 * fields only, passing null as the instance. The cases are a full load, show and reload of both
 * placements, missing meta-data, a refused key with one retry timer, and test mode.
 */
package com.sysafen.sdk.specialoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.SdkHost;
import com.sysafen.sdk.pretio.PretioActivity;
import com.sysafen.stubs.StandInServices;
import com.sysafen.unityconnector.FGLUnityConnector;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpecialOfferTest {
	private static final String KEY = "publisher-key";
	private static final String TAG = "FGLSDK::PretioSpecialOffer";

	private StandInServices mServices;
	private Activity mActivity;

	private static Object field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setField(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The special offers keep their state once per process; each test starts them anew. */
	@Before
	public void setUp() throws Exception {
		// Resets PretioSpecialOffer so initialize sets it up again; otherwise a later test would
		// find it already initialized by an earlier one.
		setField(PretioSpecialOffer.class, "mInitialized", false);
		setField(PretioSpecialOffer.class, "mReady", false);
		setField(PretioSpecialOffer.class, "mPretioAd", null);
		setField(SpecialOfferManager.class, "mReadyProvider", null);
		mServices = StandInServices.start(KEY);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared after setup so logCount sees only this test's lines.
		ShadowLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		mServices.stop();
		// Cancels and clears any reload timer so a pending reload cannot fire into the next test.
		for (String timer : new String[] { "mGameReloadTimer", "mPostRewardReloadTimer" }) {
			if (field(PretioSpecialOffer.class, timer) != null) {
				((Timer) field(PretioSpecialOffer.class, timer)).cancel();
				setField(PretioSpecialOffer.class, timer, null);
			}
		}
	}

	/** Shows through the given call, checks the started screen's url, and dismisses it. */
	private void showAndDismiss(Runnable show, String placement) {
		show.run();
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertNotNull(started);
		// The URL reaches the screen in the fgl_pretio_url extra; StandInServices serves offer
		// URLs ending in /offer/ and the placement.
		assertTrue(started.getStringExtra("fgl_pretio_url").endsWith("/offer/" + placement));
		Robolectric.buildActivity(PretioActivity.class, started).setup().get().finish();
	}

	@Test
	public void startLoadsBothOffersAndShowsThem() throws Exception {
		SdkHost.setMetaData(mActivity, KEY, "games", false);
		FGLUnityConnector.initialize(mActivity);
		// One initialize loads both placements; the wait drains the main looper until each is
		// ready.
		assertTrue(SdkHost.waitUntil(() -> SpecialOfferManager.isSpecialOfferReady()
				&& SpecialOfferManager.isPostRewardOfferReady()));

		Map<String, String> request = mServices.getLastRequest("LevelCompleted");
		assertEquals("games", request.get("category"));
		assertEquals(mActivity.getPackageName(), request.get("sub_id"));
		assertEquals(mActivity.getSharedPreferences("FGL_pretio_preferences", Activity.MODE_PRIVATE)
				.getString("user_id_str", null), request.get("user_id"));
		// The ip field comes from the public-IP service, which reports the loopback address the
		// local server sees.
		assertEquals("127.0.0.1", request.get("ip"));
		assertEquals("PostReward", mServices.getLastRequest("PostReward").get("sub_id2"));
		assertEquals(request.get("user_id"), mServices.getLastRequest("PostReward").get("user_id"));
		int ipRequests = mServices.getIpRequestCount();
		assertTrue(ipRequests > 0);
		// Exactly one ad_loaded tracking line is expected, although both placements loaded.
		assertEquals(1, SdkHost.logCount("FGLSDK::AdsorbEvent", "event: ad_loaded, type: offer, provider: pretio"));

		showAndDismiss(SpecialOfferManager::showSpecialOffer, "LevelCompleted");
		// Right after dismissal the special offer is not ready, and showing it starts nothing
		// until the reload finishes.
		assertFalse(SpecialOfferManager.isSpecialOfferReady());
		SpecialOfferManager.showSpecialOffer();
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		assertTrue(SdkHost.waitUntil(SpecialOfferManager::isSpecialOfferReady));

		showAndDismiss(SpecialOfferManager::showPostRewardOffer, "PostReward");
		// A second onAdLoaded for PostReward marks its reload; the unchanged IP count shows that
		// reloads reuse the address already fetched.
		assertTrue(SdkHost.waitUntil(() -> SdkHost.logCount(TAG, "onAdLoaded: PostReward") == 2));
		assertEquals(ipRequests, mServices.getIpRequestCount());
		assertEquals(2, SdkHost.logCount("FGLSDK::AdsorbEvent", "event: ad_displayed"));
	}

	@Test
	public void withoutMetaDataNothingIsSetUp() throws Exception {
		// Without an app category nothing loads, and neither show call starts an activity.
		SdkHost.setMetaData(mActivity, KEY, null, false);
		FGLUnityConnector.initialize(mActivity);
		assertFalse(SpecialOfferManager.isSpecialOfferReady());
		assertFalse(SpecialOfferManager.isPostRewardOfferReady());
		SpecialOfferManager.showSpecialOffer();
		SpecialOfferManager.showPostRewardOffer();
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		// Adding the category and initializing again still leaves mPretioAd null, so only the
		// first initialize of the process decides setup.
		SdkHost.setMetaData(mActivity, KEY, "games", false);
		FGLUnityConnector.initialize(mActivity);
		assertNull(field(PretioSpecialOffer.class, "mPretioAd"));
	}

	@Test
	public void refusedLoadReportsUnavailableAndRetriesOnce() throws Exception {
		SdkHost.setMetaData(mActivity, "refused-key", "games", false);
		FGLUnityConnector.initialize(mActivity);
		// StandInServices does not accept refused-key, so both placements get a 403 and log
		// onAdError.
		assertTrue(SdkHost.waitUntil(() -> SdkHost.logCount(TAG, "onAdError") == 2));

		assertFalse(SpecialOfferManager.isSpecialOfferReady());
		assertFalse(SpecialOfferManager.isPostRewardOfferReady());
		// Two errors yield only one unavailable report to the manager.
		assertEquals(1, SdkHost.logCount("FGLSDK::SpecialOfferManager", "onSpecialOfferUnavailable: pretio"));
		assertNull(PretioSpecialOffer.mGameImpressionTracker);
		assertNull(PretioSpecialOffer.mPostRewardImpressionTracker);
		Timer gameTimer = (Timer) field(PretioSpecialOffer.class, "mGameReloadTimer");
		assertNotNull(gameTimer);
		assertNotNull(field(PretioSpecialOffer.class, "mPostRewardReloadTimer"));

		// Runs the reload task by hand: it clears mGameReloadTimer and loads again, and the new
		// failure schedules a fresh Timer object.
		new PretioSpecialOffer.GameReloadTimerTask().run();
		assertNull(field(PretioSpecialOffer.class, "mGameReloadTimer"));
		assertTrue(SdkHost.waitUntil(() -> SdkHost.logCount(TAG, "onAdError: LevelCompleted") == 2));
		assertNotNull(field(PretioSpecialOffer.class, "mGameReloadTimer"));
		assertTrue(gameTimer != field(PretioSpecialOffer.class, "mGameReloadTimer"));
	}

	@Test
	public void testModeLoadsTheSampleOfferForARefusedKey() throws Exception {
		// In test mode even a refused key loads both offers, and the request carries fixed sample
		// location, IP and country values instead of the device's.
		SdkHost.setMetaData(mActivity, "refused-key", "games", true);
		FGLUnityConnector.initialize(mActivity);
		assertTrue(SdkHost.waitUntil(() -> SpecialOfferManager.isSpecialOfferReady()
				&& SpecialOfferManager.isPostRewardOfferReady()));
		Map<String, String> request = mServices.getLastRequest("LevelCompleted");
		assertEquals("39.758948", request.get("lat"));
		assertEquals("-84.191607", request.get("lng"));
		assertEquals("203.0.113.49", request.get("ip"));
		assertEquals("us", request.get("country_code"));
	}
}
