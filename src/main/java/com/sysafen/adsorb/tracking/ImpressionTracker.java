/*
 * Immutable value holder: both fields are set once in the constructor and only read back through
 * the getters, with nulls kept as given.
 */
package com.sysafen.adsorb.tracking;

/**
 * One impression of an ad: the type of ad and the provider that serves it. Events logged
 * through AdsorbEvent.logEvent are tied to it.
 */
public class ImpressionTracker {
	private final String mType;
	private final String mProvider;

	public ImpressionTracker(String type, String provider) {
		mType = type;
		mProvider = provider;
	}

	public String getType() {
		return mType;
	}

	public String getProvider() {
		return mProvider;
	}
}
