// Stand-in for Google Play Instant (PackageManagerCompat): whether the app runs as an instant app
// (asks the platform, which says no for this installed build) and the instant-app cookie, kept
// in the app's SharedPreferences so progress left there can be read and cleared.
package com.google.android.gms.instantapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

public class PackageManagerCompat {

    private static final String PREFS = "instantapps_standin";
    private static final String KEY_COOKIE = "cookie";
    /** Size limit of the cookie, as the platform's default. */
    private static final int COOKIE_MAX_BYTES = 16384;

    private final Context context;

    PackageManagerCompat(Context context) {
        this.context = context;
    }

    public boolean isInstantApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().isInstantApp();
        }
        return false;
    }

    public int getInstantAppCookieMaxSize() {
        return COOKIE_MAX_BYTES;
    }

    public byte[] getInstantAppCookie() {
        String stored = prefs().getString(KEY_COOKIE, null);
        return stored == null ? new byte[0] : Base64.decode(stored, Base64.NO_WRAP);
    }

    /**
     * Stores the cookie (null or empty clears it); false when it is larger than the limit.
     */
    public boolean setInstantAppCookie(byte[] cookie) {
        if (cookie == null || cookie.length == 0) {
            return prefs().edit().remove(KEY_COOKIE).commit();
        }
        if (cookie.length > COOKIE_MAX_BYTES) {
            return false;
        }
        return prefs().edit().putString(KEY_COOKIE, Base64.encodeToString(cookie, Base64.NO_WRAP)).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
