/*
 * Static coordinator for special offers: onCreate starts PretioSpecialOffer, and the
 * package-private onSpecialOffer callbacks record or clear the ready provider in mReadyProvider.
 * isSpecialOfferReady needs both that record to be pretio and PretioSpecialOffer's own readiness,
 * and showSpecialOffer shows nothing otherwise; the post-reward offer ignores the record and asks
 * PretioSpecialOffer directly.
 */
package com.sysafen.sdk.specialoffer;

import android.app.Activity;
import android.util.Log;

/**
 * Starts the special offer providers and tracks which one has an offer ready to show.
 */
public class SpecialOfferManager {
	private static final String TAG = "FGLSDK::SpecialOfferManager";
	private static final String PRETIO_PROVIDER = "pretio";

	// provider whose special offer is ready, null when none is
	private static String mReadyProvider = null;

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
		PretioSpecialOffer.onCreate(activity);
	}

	static void onSpecialOfferReady(Activity activity, String provider) {
		Log.d(TAG, "onSpecialOfferReady: " + provider);
		mReadyProvider = provider;
	}

	static void onSpecialOfferUnavailable(Activity activity, String provider) {
		Log.d(TAG, "onSpecialOfferUnavailable: " + provider);
		forgetProvider(provider);
	}

	static void onSpecialOfferDismissed(Activity activity, String provider) {
		Log.d(TAG, "onSpecialOfferDismissed: " + provider);
		forgetProvider(provider);
	}

	private static void forgetProvider(String provider) {
		// Clears only when the reporting provider is the recorded one, so a report about another
		// provider keeps the ready one; null never matches.
		if (provider != null && provider.equals(mReadyProvider)) {
			mReadyProvider = null;
		}
	}

	public static boolean isSpecialOfferReady() {
		return PRETIO_PROVIDER.equals(mReadyProvider) && PretioSpecialOffer.isAdReady();
	}

	public static void showSpecialOffer() {
		if (isSpecialOfferReady()) {
			PretioSpecialOffer.showAd();
		}
	}

	public static boolean isPostRewardOfferReady() {
		return PretioSpecialOffer.isPostRewardAdReady();
	}

	public static void showPostRewardOffer() {
		PretioSpecialOffer.showPostRewardAd();
	}
}
