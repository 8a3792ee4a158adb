package com.obbevel.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ad.service.AdService;
import com.obbevel.common.ad.service.InterstitialAdListener;
import com.obbevel.common.ad.service.RewardedAdListener;
import com.obbevel.common.ad.service.RewardedVideo;
import com.obbevel.common.saves.SavesHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the ads of a game: the banner area at the bottom, interstitials between levels, the
 * rewarded video and the maker's own offer ads. The ads come from an AdService; when nothing is
 * loaded every path says so (listener callbacks, false answers) and play goes on.
 */
public class AdHandler {

    private static final String TAG = "AdHandler";
    private static final String PREFS = "obbevel_ads";
    private static final String KEY_LEVEL_BREAKS = "offerLevelBreaks";
    private static final String KEY_LAST_OFFER = "offerLastShown";
    private static final String KEY_MENU_AD_SHOWED = "menuAdShowed";

    /** An offer is considered at most every this many level breaks (ad load requests). */
    public static final int OFFER_EVERY_LEVEL_BREAKS = 5;
    /** Standard banner height. */
    public static final int BANNER_HEIGHT_DP = 50;

    private final Activity activity;
    private final SharedPreferences prefs;
    private AdService adService;
    private InterstitialAdListener interstitialAdListener;
    private RewardedAdListener rewardedAdListener;
    private RelativeLayout adLayout;
    private final List<View> banners = new ArrayList<View>();

    private boolean instant = false;
    private boolean noAds = false;
    private boolean adOpened = false;
    private String interstitialAdId;

    private int bannerStartTime = AdDelayParams.DEFAULT_BANNER_START;
    private int interStartTime = AdDelayParams.DEFAULT_INTER_START;
    private int interDelay = AdDelayParams.DEFAULT_INTER_DELAY;
    private long startTime;
    private long lastInterTime = -1;

    private final RewardedVideo rewardedVideo = new RewardedVideo() {
        @Override
        public boolean isVideoLoaded() {
            return isRewardedAdLoaded();
        }
    };

    public AdHandler(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts the ad service with the network keys (the debug analytics key in debuggable builds)
     * and the timing from AdDelayParams, in seconds. Ads removed by purchase (or a no-ads build)
     * are read from the saves.
     */
    public void initAdService(String fyberAppId, long digodsKey, String flurryKey, String flurryKeyDebug,
                              boolean instant, int bannerStartTime, int interStartTime, int interDelay) {
        // In debuggable builds this selects the debug analytics key below.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.instant = instant;
        this.bannerStartTime = bannerStartTime;
        this.interStartTime = interStartTime;
        this.interDelay = interDelay;
        // Timing restarts here: the banner and first-interstitial waits count from this call.
        this.startTime = SystemClock.elapsedRealtime();
        // -1 means no interstitial shown yet, so the spacing check is skipped until one is.
        this.lastInterTime = -1;

        // A no-ads build never reads the saves. Otherwise the saves decide, but only when a
        // DataProvider is registered; without one, ads stay on.
        boolean removed = ObbevelActivity.NO_AD_NO_LINKS;
        DataProvider dataProvider = DataProvider.getInstance();
        if (!removed && dataProvider != null) {
            removed = new SavesHandler(activity, dataProvider.getGameName()).isAdRemoved();
        }
        this.noAds = removed;

        // The new service keeps the previous one's video-request setting, so re-initialising does
        // not reset it.
        AdService previous = adService;
        adService = new AdService(fyberAppId, digodsKey, debuggable ? flurryKeyDebug : flurryKey, instant);
        if (previous != null) {
            adService.setVideoRequestAllowed(previous.isVideoRequestAllowed());
        }
        // An ad unit set before this call is carried over to the new service.
        if (interstitialAdId != null) {
            adService.setInterstitialAdId(interstitialAdId);
        }
        // Must follow every new service, or videoLoaded never reaches the rewarded listener.
        listenToService();
    }

    private void listenToService() {
        adService.setLoadListener(new AdService.LoadListener() {
            @Override
            public void videoLoaded() {
                // Read once so both calls go to the same listener even if it is replaced
                // meanwhile.
                RewardedAdListener l = rewardedAdListener;
                if (l != null) {
                    l.videoLoaded();
                    l.updateButton();
                }
            }
        });
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.interstitialAdListener = listener;
    }

    /** The listener of the next rewarded video; null stops the reports. */
    public void setRewardedAdListener(RewardedAdListener listener) {
        this.rewardedAdListener = listener;
    }

    public AdService getAdService() {
        // This keyless service is only a stand-by. initAdService replaces it, keeping its
        // video-request setting.
        if (adService == null) {
            adService = new AdService(null, 0, null, instant);
            listenToService();
        }
        return adService;
    }

    /**
     * Takes the banner area. It keeps the banner height (so the game's layout does not jump when
     * a banner arrives) but shows nothing while no banner is loaded; with ads removed it is gone.
     */
    public void fillAdLayout(RelativeLayout adLayout) {
        this.adLayout = adLayout;
        updateAdLayout();
    }

    private void updateAdLayout() {
        if (adLayout == null) {
            return;
        }
        // An area without layout params (not yet added to a parent) only gets a minimum height.
        ViewGroup.LayoutParams params = adLayout.getLayoutParams();
        if (params != null) {
            params.height = getAdHeight();
            adLayout.setLayoutParams(params);
        } else {
            adLayout.setMinimumHeight(getAdHeight());
        }
        if (noAds) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        } else if (getAdService().isBannerLoaded()) {
            // INVISIBLE keeps the reserved height. GONE is used only with ads removed, where the
            // height is also 0.
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** Height in px of the banner area: 0 when there is no area or ads are removed. */
    public int getAdHeight() {
        if (adLayout == null || noAds) {
            return 0;
        }
        // For example, 50 dp at density 2.0 gives 100 px. The cast truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
                activity.getResources().getDisplayMetrics());
    }

    public void setInterstitialAdId(String id) {
        this.interstitialAdId = id;
        getAdService().setInterstitialAdId(id);
    }

    /**
     * Asks the service for the next ads: an interstitial and a video always, a banner once the
     * banner start time has passed and ads are not removed. Each call is one level break for the
     * offer ads' counter.
     */
    public void reloadAd() {
        // The banner waits bannerStartTime seconds after initAdService (30 s by default). The
        // interstitial and video are requested on every call.
        boolean bannerDue = !noAds && adLayout != null && secondsSinceStart() >= bannerStartTime;
        getAdService().requestAds(bannerDue);
        // Counted for isObbevelOfferAdsNeedToShow; showObbevelOfferAds sets it back to 0.
        prefs.edit().putInt(KEY_LEVEL_BREAKS, prefs.getInt(KEY_LEVEL_BREAKS, 0) + 1).apply();
        updateAdLayout();
    }

    private long secondsSinceStart() {
        // elapsedRealtime keeps counting through sleep and ignores clock changes. Integer division
        // floors, so 29.9 s counts as 29.
        return (SystemClock.elapsedRealtime() - startTime) / 1000;
    }

    /** In an instant app, interstitials are shown only when ads are on and an ad unit is set. */
    public boolean showInterstitialInInstantMode() {
        return !noAds && interstitialAdId != null;
    }

    /**
     * Shows an interstitial when the timing allows it (interStartTime after the start,
     * interDelay after the previous one) and one is loaded. Otherwise answers false and the
     * listener's interFailed is called, so play goes on.
     */
    public boolean showInterstitial() {
        InterstitialAdListener l = interstitialAdListener;
        long now = SystemClock.elapsedRealtime();
        String reason = null;
        if (noAds) {
            reason = "ads removed";
        } else if ((now - startTime) / 1000 < interStartTime) {
            reason = "too early after start";
        } else if (lastInterTime >= 0 && (now - lastInterTime) / 1000 < interDelay) {
            reason = "too early after the last interstitial";
        } else if (!getAdService().showInterstitial()) {
            reason = "no interstitial loaded";
        }
        if (reason != null) {
            Log.v(TAG, "interstitial not shown: " + reason);
            if (l != null) {
                l.interFailed();
            }
            return false;
        }
        // Only a shown interstitial restarts the spacing; refusals do not.
        lastInterTime = now;
        adOpened = true;
        if (l != null) {
            l.interOpened();
        }
        adOpened = false;
        if (l != null) {
            l.interClosed();
        }
        return true;
    }

    public RewardedVideo getRewardedVideo() {
        return rewardedVideo;
    }

    public boolean isRewardedAdLoaded() {
        return getAdService().isVideoReady();
    }

    /**
     * Plays the rewarded video: opened, rewarded when watched to the end, closed. With no video
     * loaded the listener hears videoFailed and play goes on.
     */
    public void showRewardedVideo() {
        RewardedAdListener l = rewardedAdListener;
        if (!isRewardedAdLoaded()) {
            Log.v(TAG, "rewarded video not shown: no video loaded");
            if (l != null) {
                l.videoFailed();
            }
            return;
        }
        // The video plays before the listener hears videoOpened. The result decides whether
        // videoRewarded is sent.
        boolean rewarded = getAdService().playVideo();
        adOpened = true;
        if (l != null) {
            l.videoOpened();
            if (rewarded) {
                l.videoRewarded();
            }
        }
        adOpened = false;
        if (l != null) {
            l.videoClosed();
        }
        // Asks for the next ads without a banner. This is not counted as a level break.
        getAdService().requestAds(false);
    }

    /**
     * The maker's own offer ads are due when ads are on, an offer is loaded, and at least
     * OFFER_EVERY_LEVEL_BREAKS level breaks and interDelay seconds passed since the last one.
     */
    public boolean isObbevelOfferAdsNeedToShow() {
        if (noAds || !getAdService().isOfferReady()) {
            return false;
        }
        // Fewer than 5 reloadAd calls since the last shown offer means no offer.
        if (prefs.getInt(KEY_LEVEL_BREAKS, 0) < OFFER_EVERY_LEVEL_BREAKS) {
            return false;
        }
        // Wall-clock time is used because the value is kept across launches and reboots. A missing
        // value of 0 lets the time check pass.
        long last = prefs.getLong(KEY_LAST_OFFER, 0);
        // Multiplying by 1000L keeps the product in long.
        return System.currentTimeMillis() - last >= interDelay * 1000L;
    }

    /**
     * Shows the loaded offer (interOpened, then interClosed) and restarts the offer counters;
     * with none loaded the listener hears interFailed and play goes on.
     */
    public void showObbevelOfferAds() {
        InterstitialAdListener l = interstitialAdListener;
        if (noAds || !getAdService().showOffer()) {
            Log.v(TAG, "offer ad not shown: " + (noAds ? "ads removed" : "no offer loaded"));
            if (l != null) {
                l.interFailed();
            }
            return;
        }
        // The counters restart only after an offer was actually shown.
        prefs.edit().putInt(KEY_LEVEL_BREAKS, 0).putLong(KEY_LAST_OFFER, System.currentTimeMillis()).apply();
        adOpened = true;
        if (l != null) {
            l.interOpened();
        }
        adOpened = false;
        if (l != null) {
            l.interClosed();
        }
    }

    /** True once the menu has shown the maker's menu banners. */
    public boolean getObbevelMenuAdShowed() {
        return prefs.getBoolean(KEY_MENU_AD_SHOWED, false);
    }

    /**
     * The loaded menu banners (empty while none is loaded, and with ads removed). Handing out a
     * non-empty list marks the menu ad as shown.
     */
    public List<View> getBanners() {
        if (noAds) {
            // A new empty list each time. Otherwise the held list itself is returned, so callers
            // share it.
            return new ArrayList<View>();
        }
        // The flag is set on the first non-empty hand-out and stays set across launches.
        if (!banners.isEmpty() && !getObbevelMenuAdShowed()) {
            prefs.edit().putBoolean(KEY_MENU_AD_SHOWED, true).apply();
        }
        return banners;
    }

    /** Ads removed (purchase) or back: the banner area and menu banners follow. */
    public void setNoAds(boolean removed) {
        this.noAds = removed;
        if (removed) {
            // Cleared only on removal. Turning ads back on does not refill the list.
            banners.clear();
        }
        updateAdLayout();
    }

    /** True while an interstitial, offer or video covers the game. */
    public boolean isAdOpened() {
        return adOpened;
    }
}
