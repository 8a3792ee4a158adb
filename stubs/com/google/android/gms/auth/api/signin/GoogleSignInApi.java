// Stand-in for Google Play services auth (GoogleSignInApi): reads the result of the sign-in
// screen; see GoogleSignIn for the result contract.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.resultFromIntent(data);
    }
}
