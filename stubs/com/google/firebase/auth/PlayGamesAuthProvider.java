// Stand-in for Firebase Auth (PlayGamesAuthProvider): wraps a Play Games server auth code.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {

    public static final String PROVIDER_ID = "playgames.google.com";

    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(PROVIDER_ID, serverAuthCode);
    }
}
