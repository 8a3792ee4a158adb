// Stand-in for Google Play services auth (com.google.android.gms.auth.api.Auth): the entry point
// BoxBlocks uses to read the sign-in screen's result. No Google Play services on this machine.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
