/*
 * Writes tracking lines to Android's log under one tag; logImpression hands back the tracker that
 * later logEvent calls pass in.
 */
package com.sysafen.sdk;

import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;

/**
 * The SDK's own event tracking: impressions and the events logged against them.
 */
public class AdsorbEvent {
	private static final String TAG = "FGLSDK::AdsorbEvent";

	public static ImpressionTracker logImpression(String type, String provider) {
		ImpressionTracker tracker = new ImpressionTracker(type, provider);
		Log.d(TAG, "impression, type: " + type + ", provider: " + provider);
		return tracker;
	}

	public static void logEvent(ImpressionTracker tracker, String event) {
		// A null tracker logs the event alone; otherwise, for an offer from pretio, ad_loaded logs
		// "event: ad_loaded, type: offer, provider: pretio".
		if (tracker == null) {
			Log.d(TAG, "event: " + event);
		} else {
			Log.d(TAG, "event: " + event + ", type: " + tracker.getType() + ", provider: " + tracker.getProvider());
		}
	}
}
