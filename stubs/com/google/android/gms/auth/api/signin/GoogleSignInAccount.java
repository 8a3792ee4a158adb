// Stand-in for Google Play services auth (GoogleSignInAccount): the account the sign-in screen
// answered with.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Unlike Play services, this gives the e-mail even when the options never asked for it.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String serverAuthCode;
    private final Scope[] grantedScopes;

    GoogleSignInAccount(String email, String serverAuthCode, Scope[] grantedScopes) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = grantedScopes.clone();
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    Scope[] getGrantedScopeArray() {
        return grantedScopes.clone();
    }
}
