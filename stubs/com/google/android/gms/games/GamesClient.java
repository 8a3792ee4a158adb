// Stand-in for Play Games services v1 (GamesClient): keeps where the Play Games popups go; with no
// Play Games app here no popup is ever shown.
package com.google.android.gms.games;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GamesClient {

    private final Context context;
    private final GoogleSignInAccount account;
    private View viewForPopups;
    private int gravityForPopups = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

    GamesClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }

    public void setGravityForPopups(int gravity) {
        gravityForPopups = gravity;
    }
}
