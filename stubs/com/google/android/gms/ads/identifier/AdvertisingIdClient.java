/*
 * Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves. The
 * device's advertising ID is one random UUID made once per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final String DEVICE_ID = UUID.randomUUID().toString();

	/**
	 * Ignores the context and never throws, unlike Play services, whose call throws when made on
	 * the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(DEVICE_ID);
	}

	public static final class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
