// Stand-in for Google Play services auth (GoogleSignIn): no account lives on this machine, so
// only the sign-in screen's result can sign a player in.
//
// Result contract of the sign-in screen (the launcher and tests produce it): the Intent handed to
// onActivityResult carries an account when it has both extras EXTRA_EMAIL and
// EXTRA_SERVER_AUTH_CODE; that account is then the last signed-in one for the process until
// signOut. A null Intent or one without an account means the player cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleSignIn {

    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    /** Action of the Intent getSignInIntent returns (no component: nothing here answers it). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Extra of the sign-in Intent naming the server client id an auth code was asked for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    static final int STATUS_SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount lastSignedInAccount;
    /** Auth codes the sign-in screen handed out in this process, with their account's e-mail. */
    private static final Map<String, String> AUTH_CODE_EMAILS = new HashMap<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context ctx, GoogleSignInOptions options) {
        return new GoogleSignInClient(ctx, options);
    }

    /**
     * Held only in memory for the process, while the real last signed-in account survives an app
     * restart.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        return lastSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        List<Scope> granted = Arrays.asList(account.getGrantedScopeArray());
        for (Scope scope : scopes) {
            if (!granted.contains(scope)) {
                return false;
            }
        }
        return true;
    }

    /**
     * E-mail of the account an auth code was issued to, or null for an unknown code (used by the
     * Firebase Auth stand-in to sign in with a Play Games credential).
     */
    public static synchronized String getEmailForAuthCode(String serverAuthCode) {
        return AUTH_CODE_EMAILS.get(serverAuthCode);
    }

    /** Test hook: forgets the signed-in account and the issued auth codes. */
    public static synchronized void resetStandIn() {
        lastSignedInAccount = null;
        AUTH_CODE_EMAILS.clear();
    }

    static synchronized GoogleSignInResult resultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (email == null || email.isEmpty() || code == null || code.isEmpty()) {
            return new GoogleSignInResult(null, new Status(STATUS_SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, code,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
        AUTH_CODE_EMAILS.put(code, email);
        lastSignedInAccount = account;
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }
}
