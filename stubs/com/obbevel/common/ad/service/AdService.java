/*
 * Stand-in for the ad networks the library drives (the banner / interstitial / rewarded video
 * network, the maker's offer network and the ad analytics keys handed to initAdService): plain
 * stand-in, nothing is ever loaded. No request leaves the machine; every load request is
 * answered "nothing loaded", so the banner area stays empty, interstitials and videos report
 * that none is available, and play goes on.
 * Only a test's own call to the static setVideoReadyForTest hook makes a video ready; the game
 * itself never calls it.
 */
package com.obbevel.common.ad.service;

import android.util.Log;

public class AdService {

    private static final String TAG = "AdService";

    /** Told when a test hook made a video ready. */
    public interface LoadListener {
        void videoLoaded();
    }

    // Test hooks' state. Static because tests reach the stand-in without the activity.
    private static boolean videoReadyForTest = false;
    private static boolean videoRewardedForTest = false;
    private static AdService current;

    /**
     * Test hook: makes a rewarded video ready (or not). rewarded tells whether watching it ends
     * with a reward. The running AdService (if any) reports videoLoaded to its listener.
     */
    public static void setVideoReadyForTest(boolean ready, boolean rewarded) {
        AdService service;
        synchronized (AdService.class) {
            videoReadyForTest = ready;
            videoRewardedForTest = rewarded;
            service = current;
        }
        if (ready && service != null && service.videoRequestAllowed && service.loadListener != null) {
            service.loadListener.videoLoaded();
        }
    }

    /** Test hook: back to the plain stand-in (nothing loaded). */
    public static synchronized void resetForTest() {
        videoReadyForTest = false;
        videoRewardedForTest = false;
    }

    private final String appId;
    private final long offerKey;
    private final String analyticsKey;
    private final boolean instant;
    private boolean videoRequestAllowed = false;
    private String interstitialAdId;
    private LoadListener loadListener;

    public AdService(String appId, long offerKey, String analyticsKey, boolean instant) {
        this.appId = appId;
        this.offerKey = offerKey;
        this.analyticsKey = analyticsKey;
        this.instant = instant;
        synchronized (AdService.class) {
            current = this;
        }
        Log.v(TAG, "ad stand-in started (app " + appId + ", offers " + offerKey + ", analytics "
                + analyticsKey + (instant ? ", instant" : "") + "): no ad network, nothing loads");
    }

    public void setVideoRequestAllowed(boolean allowed) {
        this.videoRequestAllowed = allowed;
    }

    public boolean isVideoRequestAllowed() {
        return videoRequestAllowed;
    }

    public void setInterstitialAdId(String id) {
        this.interstitialAdId = id;
    }

    public boolean isInstant() {
        return instant;
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Asks the networks for an interstitial, a rewarded video (when requests are allowed) and,
     * when banner is true, a banner. The stand-in loads nothing.
     */
    public void requestAds(boolean banner) {
        Log.v(TAG, "load request (interstitial " + interstitialAdId
                + (videoRequestAllowed ? ", video" : "") + (banner ? ", banner" : "")
                + "): nothing loaded");
    }

    /** A banner is never loaded by the stand-in. */
    public boolean isBannerLoaded() {
        return false;
    }

    public boolean isVideoReady() {
        synchronized (AdService.class) {
            return videoRequestAllowed && videoReadyForTest;
        }
    }

    /**
     * Plays the ready video: it is used up, and the answer says whether it ended with a reward.
     * Answers false when no video is ready.
     */
    public boolean playVideo() {
        synchronized (AdService.class) {
            if (!(videoRequestAllowed && videoReadyForTest)) {
                return false;
            }
            videoReadyForTest = false;
            return videoRewardedForTest;
        }
    }

    /** An interstitial is never loaded by the stand-in. */
    public boolean isInterstitialReady() {
        return false;
    }

    /** Shows the ready interstitial; none is ever loaded, so false. */
    public boolean showInterstitial() {
        return false;
    }

    /** An offer is never loaded by the stand-in. */
    public boolean isOfferReady() {
        return false;
    }

    /** Shows the ready offer; none is ever loaded, so false. */
    public boolean showOffer() {
        return false;
    }
}
