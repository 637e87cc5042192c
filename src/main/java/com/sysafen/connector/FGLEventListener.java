/*
 * Declares one callback per SDK event: interstitial ads; three kinds of rewarded ad (success,
 * helper, neutral), each with ready, unavailable, dismissed and failed; reward grants; virtual
 * currency; multiplayer start and end; the more-games screen; and serialized command results.
 * Rewarded-ad methods carry the filter name they concern. In FGLUnityConnectorTest the Unity
 * connector's listener turns onVirtualCurrencyGranted(-3) into the Unity message
 * AdsorbOnVirtualCurrencyGrantedCallback with "-3".
 */
package com.sysafen.connector;

/**
 * Receives the SDK's events, raised through FGLConnector.getListener()
 */
public interface FGLEventListener {

	public void onInterstitialAdsAvailable();

	public void onInterstitialAdDismissed();

	public void onInterstitialAdFailed();

	public void onSuccessRewardedAdReady(String filterName);

	public void onSuccessRewardedAdUnavailable(String filterName);

	public void onSuccessRewardedAdDismissed(String filterName);

	public void onSuccessRewardedAdFailed(String filterName);

	public void onSuccessRewardGranted(String filterName);

	public void onHelperRewardGranted(String filterName);

	public void onHelperRewardedAdReady(String filterName);

	public void onHelperRewardedAdUnavailable(String filterName);

	public void onHelperRewardedAdDismissed(String filterName);

	public void onHelperRewardedAdFailed(String filterName);

	public void onNeutralRewardedAdReady(String filterName);

	public void onNeutralRewardedAdUnavailable(String filterName);

	public void onNeutralRewardedAdDismissed(String filterName);

	public void onNeutralRewardedAdFailed(String filterName);

	public void onNeutralRewardGranted(String filterName);

	public void onVirtualCurrencyGranted(int amount);

	public void onMultiplayerGameStarted(int randomSeed);

	public void onMultiplayerGameEnded();

	public void onShowMoreGamesDismissed();

	public void onCommandResultReceived(String serializedCommand);

}
