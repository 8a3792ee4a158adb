// Stand-in for Play Games services v1 (com.google.android.gms.games.Games): hands out the
// client that places the Play Games popups.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(context, account);
    }
}
