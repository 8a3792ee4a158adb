/*
 * Stand-in for the ad networks the library drives (the banner / interstitial / rewarded video
 * network, the maker's offer network and the ad analytics keys handed to initAdService): plain
 * stand-in, nothing is ever loaded. No request leaves the machine; every load request is
 * answered "nothing loaded", so the banner area stays empty, interstitials and videos report
 * that none is available, and play goes on.
 * Only a test's own call to one of the static ...ForTest hooks makes a video, an interstitial
 * or an offer ready; the game itself never calls them.
 */
package com.obbevel.common.ad.service;

import android.util.Log;

public class AdService {

    private static final String TAG = "AdService";

    /** Told when a test hook made something ready. */
    public interface LoadListener {
        void videoLoaded();

        void interstitialLoaded();
    }

    // Test hooks' state. Static because tests reach the stand-in without the activity.
    private static boolean videoReadyForTest = false;
    private static boolean videoRewardedForTest = false;
    private static boolean interstitialReadyForTest = false;
    private static boolean offerReadyForTest = false;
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

    /** Test hook: makes an interstitial ready (or not). */
    public static void setInterstitialReadyForTest(boolean ready) {
        AdService service;
        synchronized (AdService.class) {
            interstitialReadyForTest = ready;
            service = current;
        }
        if (ready && service != null && service.loadListener != null) {
            service.loadListener.interstitialLoaded();
        }
    }

    /** Test hook: makes one of the maker's own offer ads ready (or not). */
    public static synchronized void setOfferReadyForTest(boolean ready) {
        offerReadyForTest = ready;
    }

    /** Test hook: back to the plain stand-in (nothing loaded). */
    public static synchronized void resetForTest() {
        videoReadyForTest = false;
        videoRewardedForTest = false;
        interstitialReadyForTest = false;
        offerReadyForTest = false;
    }

    private final String appId;
    private final long offerKey;
    private final String analyticsKey;
    private final boolean instant;
    private boolean videoRequestAllowed = false;
    private String interstitialAdId;
    private LoadListener loadListener;
    private int loadRequests = 0;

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

    public String getInterstitialAdId() {
        return interstitialAdId;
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
        loadRequests++;
        Log.v(TAG, "load request #" + loadRequests + " (interstitial " + interstitialAdId
                + (videoRequestAllowed ? ", video" : "") + (banner ? ", banner" : "")
                + "): nothing loaded");
    }

    /** How many load requests were made; a test can read it. */
    public int getLoadRequests() {
        return loadRequests;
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

    public boolean isInterstitialReady() {
        synchronized (AdService.class) {
            return interstitialAdId != null && interstitialReadyForTest;
        }
    }

    /** Shows the ready interstitial (it is used up). False when none is ready. */
    public boolean showInterstitial() {
        synchronized (AdService.class) {
            if (!(interstitialAdId != null && interstitialReadyForTest)) {
                return false;
            }
            interstitialReadyForTest = false;
            return true;
        }
    }

    public boolean isOfferReady() {
        synchronized (AdService.class) {
            return offerReadyForTest;
        }
    }

    /** Shows the ready offer (it is used up). False when none is ready. */
    public boolean showOffer() {
        synchronized (AdService.class) {
            if (!offerReadyForTest) {
                return false;
            }
            offerReadyForTest = false;
            return true;
        }
    }
}
