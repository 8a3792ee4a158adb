// Stand-in for Google Play services auth (GoogleSignInClient): silent sign-in finds no account on
// this machine; the sign-in screen's result (see GoogleSignIn) decides.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        if (options != null && options.getServerClientId() != null) {
            intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    /**
     * This always fails with SIGN_IN_REQUIRED, even after a sign-in, unlike Play services, which
     * returns a previously signed-in account silently.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED: no account on this device")));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
