package com.sysafen.sdk.pretio;

/**
 *
 * Receives pretio ad events
 *
 */
public interface PretioEventListener {

	/**
	 * Called when a pretio reward offer has successfully been loaded
	 */
	public void onAdLoaded(String placementId);

    /**
	 * Called when a pretio reward offer failed to load
	 */
	public void onAdError(String placementId);

    /**
	 * Called when a pretio reward offer is displayed
	 */
	public void onAdDisplayed(String placementId);

    /**
	 * Called when a pretio reward offer is dismissed
	 */
	public void onAdDismissed(String placementId);

}
