// Stand-in for Google Play services auth (GoogleSignInResult): the sign-in screen's answer, an
// account or a failure status (12501 = cancelled).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.isSuccess() && account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
