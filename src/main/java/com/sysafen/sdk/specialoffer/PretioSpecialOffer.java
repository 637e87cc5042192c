/*
 * Wraps one PretioAd instance as a process-wide static singleton that serves two placements, a
 * game offer and a post-reward offer. onCreate reads the API key, category and test flag from the
 * app's manifest metadata, installs a single listener and starts loading both placements. From
 * then on the listener drives a cycle: each dismissal loads the next ad, and each load error
 * schedules at most one retry per placement a minute later. Game-placement events are also
 * reported to SpecialOfferManager. Every load creates a fresh impression tracker, and the listener
 * logs load, error and display events against it.
 */
package com.sysafen.sdk.specialoffer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.pretio.PretioAd;
import com.sysafen.sdk.pretio.PretioEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class PretioSpecialOffer {

	/**
	 * Tracker for the current game-placement load. It is replaced on every loadGameAd and set to
	 * null after a load error, so any later event in that cycle passes null to logEvent until the
	 * next load assigns a new one.
	 */
	static ImpressionTracker mGameImpressionTracker;
	static ImpressionTracker mPostRewardImpressionTracker;
	
    private static Activity mAdActivity = null;
    private static PretioAd mPretioAd = null;
    
    /**
     * Set on the first onCreate call even when setup bails out later, so a missing PretioAd class
     * or missing metadata is never retried by a second onCreate.
     */
    private static boolean mInitialized = false;
    /**
     * Becomes true only after initialize has been called on mPretioAd; the ready and show methods
     * check it before touching the SDK.
     */
    private static boolean mReady = false;
    
    private static boolean mPostRewardAdReady = false;

    /**
     * Pending one-minute retry timers. A non-null value means a retry is already scheduled, which
     * keeps repeated errors from stacking timers.
     */
    private static Timer mGameReloadTimer = null;
    private static Timer mPostRewardReloadTimer = null;

    private static final String TAG = "FGLSDK::PretioSpecialOffer";
    private static final String GAME_PLACEMENT = "LevelCompleted";    
    private static final String POST_REWARD_PLACEMENT = "PostReward";    
    
    static void onCreate(Activity activity) {

		if (!mInitialized) {
			mInitialized = true;
		} else {
			return;
		}
		
        // Stored before the class check, so the activity is already set whenever the listener
        // later passes it to SpecialOfferManager.
        mAdActivity = activity;
                
        if (!AdsorbUtils.doesClassExist("com.sysafen.sdk.pretio.PretioAd")) {
            return;
        }
        
        Log.d(TAG, "onCreate");

        String pretioApiKey = null;        
        String pretioAppCategory = null;
        boolean pretioTestMode = false;

        try {
            // Each value is read in its own try, so an exception leaves only that value at its
            // default. For example, when the manifest declares no meta-data, the metaData bundle
            // is null and the call throws.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            pretioApiKey = ai.metaData.getString("fgl.pretio.apikey");
        } catch (Exception ex) { }

        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            pretioAppCategory = ai.metaData.getString("fgl.pretio.appcategory");
        } catch (Exception ex) { }

        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            pretioTestMode = ai.metaData.getBoolean("fgl.pretio.testmode", false);
        } catch (Exception ex) { }

        // Test mode is optional. Without both key and category, no PretioAd is created, mReady
        // stays false and both ready checks return false.
        if (pretioApiKey == null || pretioAppCategory == null) {
            // metadata missing
            return;
        }
        
        Log.d(TAG, "initialize");
        
        mPretioAd = new PretioAd(activity);
        mPretioAd.setTestMode(pretioTestMode);

        mPretioAd.setEventListener(new PretioEventListener() {
			@Override
			public void onAdLoaded(String placement) {
				Log.d(TAG, "onAdLoaded: " + placement);
				// Any placement other than the game one, including null, is treated as the
				// post-reward placement here and in every other callback.
				if (placement != null && placement.equals(GAME_PLACEMENT)) {
					AdsorbEvent.logEvent(mGameImpressionTracker, "ad_loaded");
					
					// reset ad retry timer for next time we dismiss an ad
					if (mGameReloadTimer != null) {
				        // Cancelling a pending retry after a successful load keeps the timer from
				        // calling loadGameAd again over an ad that is already loaded.
				        mGameReloadTimer.cancel();
				        mGameReloadTimer = null;						
					}
					
					SpecialOfferManager.onSpecialOfferReady(mAdActivity, "pretio");
				} else {
					AdsorbEvent.logEvent(mPostRewardImpressionTracker, "ad_loaded");
					
					// reset ad retry timer for next time we dismiss an ad
					if (mPostRewardReloadTimer != null) {
				        mPostRewardReloadTimer.cancel();
				        mPostRewardReloadTimer = null;						
					}
				}
			}

			@Override
			public void onAdError(String placement) {
				Log.d(TAG, "onAdError: " + placement);
				if (placement != null && placement.equals(GAME_PLACEMENT)) {
					AdsorbEvent.logEvent(mGameImpressionTracker, "ad_error");
					// Cleared after the error is logged; the retry's loadGameAd call assigns the
					// next tracker.
					mGameImpressionTracker = null;
					SpecialOfferManager.onSpecialOfferUnavailable(mAdActivity, "pretio");

					// Only one retry per placement is pending at a time; a second error within the
					// minute leaves the existing timer alone.
					if (mGameReloadTimer == null) {
				        mGameReloadTimer = new Timer();
				        mGameReloadTimer.schedule(new GameReloadTimerTask(), 60000); // if an error occurs, try again in a minute
					}										
				} else {
					AdsorbEvent.logEvent(mPostRewardImpressionTracker, "ad_error");
					mPostRewardImpressionTracker = null;
					
					if (mPostRewardReloadTimer == null) {
				        mPostRewardReloadTimer = new Timer();
				        mPostRewardReloadTimer.schedule(new PostRewardReloadTimerTask(), 60000); // if an error occurs, try again in a minute
					}										
				}
			}

			@Override
			public void onAdDisplayed(String placement) {
				Log.d(TAG, "onAdDisplayed: " + placement);
				if (placement != null && placement.equals(GAME_PLACEMENT)) {
					AdsorbEvent.logEvent(mGameImpressionTracker, "ad_displayed");
				} else {
					AdsorbEvent.logEvent(mPostRewardImpressionTracker, "ad_displayed");
				}
			}

			@Override
			public void onAdDismissed(String placement) {
				Log.d(TAG, "onAdDismissed: " + placement);
				if (placement != null && placement.equals(GAME_PLACEMENT)) {
					// Only the game placement is reported to SpecialOfferManager; post-reward
					// dismissals just reload.
					SpecialOfferManager.onSpecialOfferDismissed(mAdActivity, "pretio");
				}
				
				// reload a new ad on dismissal of this one
				if (placement != null && placement.equals(GAME_PLACEMENT)) {
					loadGameAd();
				} else {
					loadPostRewardAd();
				}
			}
		});
        
        // mReady is set only after initialize returns, so isAdReady and showAd stay inert if setup
        // stopped at any earlier return.
        mPretioAd.initialize(pretioApiKey, pretioAppCategory);
        mReady = true;
        
        loadGameAd();
        loadPostRewardAd();
    }   
    
    /**
     * Precondition: onCreate must have created mPretioAd, because this method does not check
     * mReady. Each call logs a new impression and replaces the previous tracker.
     */
    static void loadGameAd() {
        Log.d(TAG, "loadGameAd");
        mGameImpressionTracker = AdsorbEvent.logImpression("offer", "pretio");
        mPretioAd.loadAd(GAME_PLACEMENT);
    }

    static void loadPostRewardAd() {
        Log.d(TAG, "loadPostRewardAd");
        mPostRewardImpressionTracker = AdsorbEvent.logImpression("offer_postreward", "pretio");
        mPretioAd.loadAd(POST_REWARD_PLACEMENT);
    }

    /**
     * True only when setup finished and the SDK reports a loaded game ad. Returns false before
     * onCreate and when metadata was missing.
     */
    static boolean isAdReady() {
    	return (mReady && mPretioAd != null && mPretioAd.isAdLoaded(GAME_PLACEMENT));
    }

    /**
     * Does nothing if setup did not complete. It does not check isAdLoaded itself, so callers are
     * expected to ask isAdReady first.
     */
    static void showAd() {
    	if (!mReady || mPretioAd == null) {
    		return;
    	}

    	mPretioAd.showAd(GAME_PLACEMENT);
    }      

    /**
     * Same checks as isAdReady, applied to the post-reward placement.
     */
    static boolean isPostRewardAdReady() {
    	return (mReady && mPretioAd != null && mPretioAd.isAdLoaded(POST_REWARD_PLACEMENT));
    }

    static void showPostRewardAd() {
    	if (!mReady || mPretioAd == null) {
    		return;
    	}

    	mPretioAd.showAd(POST_REWARD_PLACEMENT);
    }      
    
    /**
     * Runs on the Timer's own background thread, one minute after a game-placement error.
     */
    static class GameReloadTimerTask extends TimerTask 
    { 
        @Override
        public void run() { 
            // Clearing the field before reloading lets a later error schedule a fresh timer.
            // Cancelling from inside the task does not interrupt this run; it only stops the timer
            // from running further tasks.
            if (mGameReloadTimer != null) {
                mGameReloadTimer.cancel();
                mGameReloadTimer = null;    
            }
            Log.d(TAG, "timer fired, try loading a new game offer");
   		
    		loadGameAd();
        } 
    } 

    /**
     * Post-reward counterpart of GameReloadTimerTask, scheduled by onAdError for every non-game
     * placement.
     */
    static class PostRewardReloadTimerTask extends TimerTask 
    { 
        @Override
        public void run() { 
            if (mPostRewardReloadTimer != null) {
                mPostRewardReloadTimer.cancel();
                mPostRewardReloadTimer = null;    
            }
            Log.d(TAG, "timer fired, try loading a new post reward offer");
   		
    		loadPostRewardAd();
        } 
    } 
}
