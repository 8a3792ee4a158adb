// Stand-in for Google Play services auth (GoogleSignInOptions): the scopes and server client id a
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(
            new Scope[]{new Scope("https://www.googleapis.com/auth/games_lite")}, null);

    private final Scope[] scopes;
    private final String serverClientId;

    private GoogleSignInOptions(Scope[] scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        return scopes.clone();
    }

    String getServerClientId() {
        return serverClientId;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{scopes=" + Arrays.toString(scopes) + ", serverClientId=" + serverClientId + "}";
    }

    public static final class Builder {

        private final Scope[] scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = options.scopes.clone();
            serverClientId = options.serverClientId;
        }

        /**
         * This accepts any id without a check, unlike Play services, which throws on an empty id
         * or on a second, different id.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
