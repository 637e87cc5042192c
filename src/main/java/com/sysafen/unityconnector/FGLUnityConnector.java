/*
 * Bridges the connector's native event listener to a Unity scene. initialize registers one
 * listener, and each of its callbacks logs the event and forwards it with
 * UnityPlayer.UnitySendMessage to the game object named by mMessageTarget, under a fixed method
 * name of the form Adsorb…Callback. Events without data send an empty string, filter-based events
 * send the filter name, and integer events send the number as decimal text. Each callback reads
 * mMessageTarget at the moment it fires, so setMessageTarget works whether it is called before or
 * after initialize. The three public lifecycle methods also send host-app broadcast intents.
 */
package com.sysafen.unityconnector;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sysafen.connector.FGLConnector;
import com.sysafen.connector.FGLEventListener;
import com.unity3d.player.UnityPlayer;

public class FGLUnityConnector {
	private static final String CLASS_TAG = "FGLUnityConnector";
	/**
	 * Appears only in the initialize log line.
	 */
	private static final String UNITY_CONNECTOR_VERSION = "1.6.0";
	
	// name of the Unity game object that receives the callback messages
	private static String mMessageTarget = "_undefined_";
	
	/**
	 * The listener is registered right after FGLConnector.initialize returns, so it is not yet in
	 * place during that call. The activity is handed to FGLConnector without a null check, while
	 * the broadcast below is skipped for null.
	 */
	public static void initialize(Activity activity) {
		Log.d(CLASS_TAG, "initialize Unity connector version " + UNITY_CONNECTOR_VERSION);
		
		FGLConnector.initialize(activity);		
		FGLConnector.setListener(new FGLEventListener() {

			@Override
			public void onInterstitialAdsAvailable() {
				Log.d(CLASS_TAG, "onInterstitialAdsAvailable");
		    	try {
		    		// An empty string is the payload for events that carry no data; the Unity side
		    		// distinguishes them by method name alone.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdsAvailableCallback", "");
		    	}
		    	catch (Exception e) {
		    		// Every callback catches exceptions from the send, logs them and prints the
		    		// stack trace, so the exception never propagates back into the connector that
		    		// raised the event.
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}
			}
			
			@Override
			public void onInterstitialAdDismissed() {
				Log.d(CLASS_TAG, "onInterstitialAdDismissed");
		    	try {
		    		// Dismissal and failure go to separate Unity methods, so the game script can
		    		// handle each outcome in its own handler.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdDismissedCallback", "");
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    	
			}

			@Override
			public void onInterstitialAdFailed() {
				Log.d(CLASS_TAG, "onInterstitialAdFailed");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdFailedCallback", "");
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    	
			}

			@Override
			public void onSuccessRewardedAdReady(String filterName) {
				Log.d(CLASS_TAG, "onSuccessRewardedAdReady for filter '" + filterName + "'");
		    	try {
		    		// The success, helper and neutral rewarded callbacks all pass filterName
		    		// unchanged as the message argument; only the Unity method name differs.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdReadyCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    	
			}

			@Override
			public void onSuccessRewardedAdUnavailable(String filterName) {
				Log.d(CLASS_TAG, "onSuccessRewardedAdUnavailable for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdUnavailableCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}
			
			@Override
			public void onSuccessRewardedAdDismissed(String filterName) {
				Log.d(CLASS_TAG, "onSuccessRewardedAdDismissed for filter '" + filterName + "'");
		    	try {
		    		// Dismissal and reward grant are forwarded as separate messages. This class
		    		// imposes no order between them; each is sent when the connector calls it.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdDismissedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}

			@Override
			public void onSuccessRewardedAdFailed(String filterName) {
				Log.d(CLASS_TAG, "onSuccessRewardedAdFailed for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdFailedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}
			
			@Override
			public void onSuccessRewardGranted(String filterName) {
				Log.d(CLASS_TAG, "onSuccessRewardGranted for filter '" + filterName + "'");
		    	try {
		    		// A grant carries only the filter name. Unlike onVirtualCurrencyGranted, no
		    		// amount is forwarded for filter-based rewards.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardGrantedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}

			@Override
			public void onHelperRewardGranted(String filterName) {
				Log.d(CLASS_TAG, "onHelperRewardGranted for filter '" + filterName + "'");
		    	try {
		    		// The helper group mirrors the success group one-for-one, with "Helper" in
		    		// each Unity method name.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardGrantedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}

			@Override
			public void onHelperRewardedAdReady(String filterName) {
				Log.d(CLASS_TAG, "onHelperRewardedAdReady for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdReadyCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}
			
			@Override
			public void onHelperRewardedAdUnavailable(String filterName) {
				Log.d(CLASS_TAG, "onHelperRewardedAdUnavailable for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdUnavailableCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}						
			}

			@Override
			public void onHelperRewardedAdDismissed(String filterName) {
				Log.d(CLASS_TAG, "onHelperRewardedAdDismissed for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdDismissedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}

			@Override
			public void onHelperRewardedAdFailed(String filterName) {
				Log.d(CLASS_TAG, "onHelperRewardedAdFailed for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdFailedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}
			
			@Override
			public void onNeutralRewardedAdReady(String filterName) {
				Log.d(CLASS_TAG, "onNeutralRewardedAdReady for filter '" + filterName + "'");
		    	try {
		    		// The neutral group follows the same pattern as the helper and success groups,
		    		// with "Neutral" in each method name.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdReadyCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}
			
			@Override
			public void onNeutralRewardedAdUnavailable(String filterName) {
				Log.d(CLASS_TAG, "onNeutralRewardedAdUnavailable for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdUnavailableCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}						
			}

			@Override
			public void onNeutralRewardedAdDismissed(String filterName) {
				Log.d(CLASS_TAG, "onNeutralRewardedAdDismissed for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdDismissedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}

			@Override
			public void onNeutralRewardedAdFailed(String filterName) {
				Log.d(CLASS_TAG, "onNeutralRewardedAdFailed for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdFailedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}
			
			@Override
			public void onNeutralRewardGranted(String filterName) {
				Log.d(CLASS_TAG, "onNeutralRewardGranted for filter '" + filterName + "'");
		    	try {
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardGrantedCallback", filterName);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}				
			}

			@Override
			public void onVirtualCurrencyGranted(int amount) {
				Log.d(CLASS_TAG, "onVirtualCurrencyGranted, amount: " + amount);
		    	try {
		    		// The amount is sent as decimal text, for example 25 arrives as "25" and -3 as
		    		// "-3", so the Unity handler has to parse it back to a number.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnVirtualCurrencyGrantedCallback", Integer.toString(amount));
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}		    			
			}
			
			@Override
			public void onMultiplayerGameStarted(int randomSeed) {
				Log.d(CLASS_TAG, "onMultiplayerGameStarted");
		    	try {
		    		// The seed is forwarded but not logged; a seed of 12345 arrives as the string
		    		// "12345".
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnMultiplayerGameStartedCallback", Integer.toString(randomSeed));
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}						
			}

			@Override
			public void onMultiplayerGameEnded() {
				Log.d(CLASS_TAG, "onMultiplayerGameEnded");
		    	try {
		    		// The end-of-game event carries no payload, so any result data has to come
		    		// through another channel such as onCommandResultReceived.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnMultiplayerGameEndedCallback", "");
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}											
			}

			@Override
			public void onShowMoreGamesDismissed() {
				Log.d(CLASS_TAG, "onShowMoreGamesDismissed");
		    	try {
		    		// Uses the same empty-payload pattern as the interstitial events.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnShowMoreGamesDismissedCallback", "");
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}

			@Override
			public void onCommandResultReceived(String serializedCommand) {
				Log.d(CLASS_TAG, "onCommandResultReceived");
		    	try {
		    		// The serialized command is passed through untouched, so its format is
		    		// whatever FGLConnector produced; this class neither parses nor checks it.
		    		UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnCommandResultReceivedCallback", serializedCommand);
		    	}
		    	catch (Exception e) {
		    		Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
		    		e.printStackTrace();
		    	}					
			}
			
		});
				
		// Broadcast that the host app is now running
	    if (activity != null) {
	    	// The broadcast carries only an action string. With a null activity it is skipped, but
	    	// FGLConnector.initialize above has already received that null.
	    	activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_INITIALIZE"));
	    }
	}
	
	/**
	 * Until this is called, every message is addressed to the default name held in mMessageTarget.
	 * The value is stored as given, with no null or empty check, and takes effect from the next
	 * callback.
	 */
	public static void setMessageTarget(String messageTarget) {
		mMessageTarget = messageTarget;
	}
	
	/**
	 * pause and resume only broadcast an intent; they do not call into FGLConnector or the
	 * listener.
	 */
	public static void pause(Activity activity) {
		Log.d(CLASS_TAG, "pause");
		
		if (activity != null) {
			activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_PAUSE"));
		}
	}
	
	/**
	 * With a null activity, this call only logs.
	 */
	public static void resume(Activity activity) {
		Log.d(CLASS_TAG, "resume");
		
		if (activity != null) {
			activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_RESUME"));
		}
	}
}
