/*
 * Stateless Robolectric helpers the tests share, acting through the shadows of the activity,
 * looper and log.
 */
package com.sysafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * What the game's host gives the SDK under Robolectric: the manifest meta-data and a main looper
 * that runs the posted results of the SDK's background loads.
 */
public class SdkHost {

	/** Sets the meta-data as the game's manifest would, a null value leaving its key out. */
	public static void setMetaData(Activity activity, String apiKey, String appCategory, boolean testMode) {
		Bundle metaData = new Bundle();
		if (apiKey != null) {
			metaData.putString("fgl.pretio.apikey", apiKey);
		}
		if (appCategory != null) {
			metaData.putString("fgl.pretio.appcategory", appCategory);
		}
		metaData.putBoolean("fgl.pretio.testmode", testMode);
		// Replaces the whole meta-data bundle, so keys from an earlier call do not linger;
		// testmode is always written, as a boolean.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = metaData;
	}

	/** Runs the main looper until the condition holds; false when 10 s pass first. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of a drain plus a 20 ms sleep make the 10 s; the condition is checked after
		// each drain, so results just posted are seen before sleeping.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** How many log lines with this tag start with the text. */
	public static long logCount(String tag, String start) {
		// Matches by prefix, so "onAdLoaded: PostReward" also counts longer lines that begin the
		// same way.
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(start)).count();
	}

	/** The WebView that the offer screen put in its layout. */
	public static WebView offerWebView(Activity screen) {
		// Expects the content view's first child to be a ViewGroup whose first child is the
		// WebView.
		return (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}
}
