package com.obbevel.common.ad;

import android.content.Context;
import android.util.Log;

/**
 * Ad timing, in seconds, read from a "banner;interstitial;delay" string such as "30;60;10":
 * the banner is requested 30 s after the ads start, the first interstitial may show 60 s after
 * the start, and later ones at least 10 s after the previous one. Missing or malformed parts
 * keep their defaults.
 */
public class AdDelayParams {

    public static final int DEFAULT_BANNER_START = 30;
    public static final int DEFAULT_INTER_START = 60;
    public static final int DEFAULT_INTER_DELAY = 10;

    public static AdDelayParams INSTANCE = new AdDelayParams(null);

    private int bannerStartTime = DEFAULT_BANNER_START;
    private int interStartTime = DEFAULT_INTER_START;
    private int interDelay = DEFAULT_INTER_DELAY;

    public static void initInstance(Context ctx, String params) {
        INSTANCE = new AdDelayParams(params);
    }

    public AdDelayParams(String params) {
        if (params == null) {
            // A null string keeps all three defaults. INSTANCE starts this way until initInstance
            // runs.
            return;
        }
        // split drops trailing empty strings, so "30;" gives one part and the others keep their
        // defaults. An empty middle part, as in "30;;10", fails parsing, is logged and keeps its
        // default.
        String[] parts = params.split(";");
        bannerStartTime = parse(parts, 0, DEFAULT_BANNER_START);
        interStartTime = parse(parts, 1, DEFAULT_INTER_START);
        interDelay = parse(parts, 2, DEFAULT_INTER_DELAY);
    }

    private static int parse(String[] parts, int index, int def) {
        if (index >= parts.length) {
            return def;
        }
        try {
            int value = Integer.parseInt(parts[index].trim());
            // Negative values also fall back, so "-5;60;10" gives a banner start of 30 s.
            return value >= 0 ? value : def;
        } catch (NumberFormatException e) {
            Log.w("AdDelayParams", "bad ad delay value '" + parts[index] + "', using " + def);
            return def;
        }
    }

    public int getBannerStartTime() {
        return bannerStartTime;
    }

    public int getInterStartTime() {
        return interStartTime;
    }

    public int getInterDelay() {
        return interDelay;
    }
}
