/*
 * Unit tests of PretioAd under Robolectric. Each test gets a fresh local StandInServices and host
 * activity, and a RecordingListener collects events as "event:placement" strings so their order
 * can be compared. The tests cover a load that sends the device's location and country, a load
 * without initialize, a user ID kept in shared preferences, the conditions for isAdLoaded, bad
 * payloads and errors, and a show whose activity cannot start.
 */
package com.sysafen.sdk.pretio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sysafen.SdkHost;
import com.sysafen.stubs.StandInServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PretioAdTest {
	/**
	 * Must match the key given to StandInServices.start in setUp; PretioActivityTest reuses it
	 * too.
	 */
	static final String KEY = "publisher-key";
	static final String PLACEMENT = "LevelCompleted";

	/** Records the listener's events as "event:placement". */
	static class RecordingListener implements PretioEventListener {
		final List<String> mEvents = new ArrayList<String>();

		public void onAdLoaded(String placementId) { mEvents.add("loaded:" + placementId); }
		public void onAdError(String placementId) { mEvents.add("error:" + placementId); }
		public void onAdDisplayed(String placementId) { mEvents.add("displayed:" + placementId); }
		public void onAdDismissed(String placementId) { mEvents.add("dismissed:" + placementId); }
	}

	/**
	 * Makes startActivity throw ActivityNotFoundException to drive showAd's path for a screen that
	 * cannot start.
	 */
	public static class ThrowingActivity extends Activity {
		@Override
		public void startActivity(Intent intent) {
			throw new ActivityNotFoundException("no such activity");
		}
	}

	private StandInServices mServices;
	private Activity mActivity;
	/**
	 * JUnit makes a new test instance per test, so each test starts with an empty event list.
	 */
	private RecordingListener mListener = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		mServices = StandInServices.start(KEY);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stops the server; the https redirect installed by start stays for the JVM and follows
		// whatever port the next start records.
		mServices.stop();
	}

	private PretioAd newAd(Context context, String apiKey) {
		PretioAd ad = new PretioAd(context);
		ad.setEventListener(mListener);
		// A null key skips initialize, giving an ad with a listener that was never initialized.
		if (apiKey != null) {
			ad.initialize(apiKey, "games");
		}
		return ad;
	}

	/** The device's geocoder: the code makes a new Geocoder each time, so its match is set here. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static List<Address> sMatches;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return sMatches;
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void loadPostsTheDeviceLocationAndCountry() throws Exception {
		// Grants fine location and gives the GPS provider a last known fix at 48.8566, 2.3522 for
		// the load to read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.FRANCE);
		address.setCountryCode("FR");
		DeviceGeocoder.sMatches = Arrays.asList(address);

		PretioAd ad = newAd(mActivity, KEY);
		ad.loadAd(PLACEMENT);
		// The load finishes in the background; waitUntil drains the main looper until the first
		// event arrives.
		assertTrue(SdkHost.waitUntil(() -> !mListener.mEvents.isEmpty()));

		assertEquals(Arrays.asList("loaded:" + PLACEMENT), mListener.mEvents);
		assertTrue(ad.isAdLoaded(PLACEMENT));
		Map<String, String> request = mServices.getLastRequest(PLACEMENT);
		assertEquals("48.8566", request.get("lat"));
		assertEquals("2.3522", request.get("lng"));
		// The geocoder's country code FR reaches the request lowercased.
		assertEquals("fr", request.get("country_code"));
	}

	@Test
	public void uninitializedAdLoadsNothing() throws Exception {
		newAd(mActivity, null).loadAd(PLACEMENT);
		// No event can be awaited here, so a fixed 300 ms sleep and one drain give a stray load
		// time to show up; none may.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), mListener.mEvents);
		assertNull(mServices.getLastRequest(PLACEMENT));
	}

	@Test
	public void userIdIsKeptAcrossInstances() {
		String userId = newAd(mActivity, KEY).getUserId(mActivity);
		// Two separate PretioAd objects agree, so the ID comes from shared preferences and not
		// from per-instance state.
		assertEquals(userId, newAd(mActivity, KEY).getUserId(mActivity));
		assertEquals(userId, mActivity.getSharedPreferences("FGL_pretio_preferences", Context.MODE_PRIVATE)
				.getString("user_id_str", null));
	}

	@Test
	public void isAdLoadedNeedsActivityInitializeAndUrl() {
		// Each case changes one condition from the loaded case at the end: an application context
		// instead of an activity, no initialize, or a payload without url.
		String payload = "{\"url\":\"https://offers.pretio.in/offer\"}";
		PretioAd notActivity = newAd(RuntimeEnvironment.getApplication(), KEY);
		notActivity.onAdLoaded(PLACEMENT, payload);
		assertFalse(notActivity.isAdLoaded(PLACEMENT));

		PretioAd notInitialized = newAd(mActivity, null);
		notInitialized.onAdLoaded(PLACEMENT, payload);
		assertFalse(notInitialized.isAdLoaded(PLACEMENT));

		PretioAd noUrl = newAd(mActivity, KEY);
		noUrl.onAdLoaded(PLACEMENT, "{\"pretio_offer_id\":\"1\"}");
		assertFalse(noUrl.isAdLoaded(PLACEMENT));
		noUrl.showAd(PLACEMENT);
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		PretioAd loaded = newAd(mActivity, KEY);
		loaded.onAdLoaded(PLACEMENT, payload);
		assertTrue(loaded.isAdLoaded(PLACEMENT));
	}

	@Test
	public void badPayloadOrErrorLeavesPlacementNotLoaded() {
		PretioAd ad = newAd(mActivity, KEY);
		// Unparsable JSON reports an error event, the first entry in the expected list.
		ad.onAdLoaded(PLACEMENT, "not json");
		assertFalse(ad.isAdLoaded(PLACEMENT));

		ad.onAdLoaded(PLACEMENT, "{\"url\":\"https://offers.pretio.in/offer\"}");
		// An error after a good load clears the loaded state too.
		ad.onAdError(PLACEMENT);
		assertFalse(ad.isAdLoaded(PLACEMENT));
		assertEquals(Arrays.asList("error:" + PLACEMENT, "loaded:" + PLACEMENT, "error:" + PLACEMENT), mListener.mEvents);
	}

	@Test
	public void showThatCannotStartIsDismissed() {
		PretioAd ad = newAd(Robolectric.buildActivity(ThrowingActivity.class).setup().get(), KEY);
		ad.onAdLoaded(PLACEMENT, "{\"url\":\"https://offers.pretio.in/offer\"}");
		// Even when startActivity throws, displayed and then dismissed are both reported.
		ad.showAd(PLACEMENT);
		assertEquals(Arrays.asList("loaded:" + PLACEMENT, "displayed:" + PLACEMENT, "dismissed:" + PLACEMENT), mListener.mEvents);
	}
}
