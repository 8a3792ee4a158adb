// Stand-in for Google Play Instant (com.google.android.gms.instantapps.InstantApps): this build is
// the installed app; the instant-app cookie lives in the app's own data.
package com.google.android.gms.instantapps;

import android.content.Context;

public final class InstantApps {

    private InstantApps() {
    }

    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat(context.getApplicationContext());
    }
}
