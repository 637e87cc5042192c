/*
 * Checks the offer screen without a real load: a PretioAd gets a payload straight through
 * onAdLoaded and is shown, and the started PretioActivity is built from its intent. The test then
 * checks the loaded URL, that JavaScript is on, that links load inside the same WebView, and that
 * the listener hears loaded, displayed and dismissed in that order.
 */
package com.sysafen.sdk.pretio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sysafen.SdkHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PretioActivityTest {
	private static final String URL = "https://offers.pretio.in/offer/LevelCompleted";

	@Test
	public void offerScreenShowsUrlKeepsLinksAndReportsDismissal() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PretioAdTest.RecordingListener listener = new PretioAdTest.RecordingListener();
		PretioAd ad = new PretioAd(host);
		ad.setEventListener(listener);
		ad.initialize(PretioAdTest.KEY, "games");
		// A JSON payload with a url field is what makes the placement count as loaded; without it
		// showAd starts nothing, as PretioAdTest checks.
		ad.onAdLoaded("LevelCompleted", "{\"url\":\"" + URL + "\"}");
		ad.showAd("LevelCompleted");

		Intent started = shadowOf(host).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(PretioActivity.class.getName(), started.getComponent().getClassName());
		PretioActivity screen = Robolectric.buildActivity(PretioActivity.class, started).setup().get();
		WebView web = SdkHost.offerWebView(screen);
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals(URL, shadowWeb.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The client returns true and the new URL is then loaded in the same WebView, which shows
		// that the screen opens links itself.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, URL + "/next"));
		assertEquals(URL + "/next", shadowWeb.getLastLoadedUrl());

		// what a back press calls on a device; Robolectric's back press skips the override
		screen.finish();
		assertEquals(Arrays.asList("loaded:LevelCompleted", "displayed:LevelCompleted", "dismissed:LevelCompleted"), listener.mEvents);
	}
}
