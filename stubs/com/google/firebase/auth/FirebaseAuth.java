// Stand-in for Firebase Auth (FirebaseAuth): signs in with a Play Games credential. The uid comes
// from the e-mail of the account the auth code was issued to (GoogleSignIn stand-in), so the same
// account gets the same uid on every device; the signed-in user is kept in the app's data.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final String PREFS = "firebase_auth_standin";
    private static final String KEY_UID = "uid";

    private static FirebaseAuth instance;

    private final Context context;

    private FirebaseAuth(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAuth getInstance() {
        Context appContext = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseAuth(appContext);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString(KEY_UID, null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = null;
        if (PlayGamesAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
            email = GoogleSignIn.getEmailForAuthCode(credential.getToken());
        }
        if (email == null) {
            // The real API fails with FirebaseAuthInvalidCredentialsException here.
            return Tasks.forException(new FirebaseException(
                    "The supplied auth credential is malformed or has expired."));
        }
        String uid = uidFor(email);
        prefs().edit().putString(KEY_UID, uid).commit();
        return Tasks.forResult(new AuthResult(new FirebaseUser(uid)));
    }

    public void signOut() {
        prefs().edit().remove(KEY_UID).commit();
    }

    private static String uidFor(String email) {
        // Case and outer spaces of the e-mail don't change the uid; real uids come from Firebase.
        String seed = PlayGamesAuthProvider.PROVIDER_ID + ":" + email.trim().toLowerCase();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
