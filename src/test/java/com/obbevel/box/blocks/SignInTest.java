/*
 * Tests Google sign-in and cloud progress. GameDriver answers the sign-in screen, and the player's
 * progress is read back as a Progress from the users_game_progress document keyed by the uID
 * field. The cases cover: progress following an account to a second device after the stored
 * preferences are wiped; menu sign-out, which uploads progress and sets SignInWasCancelled; a
 * later sign-in that clears that flag; sign-in asked for when a level is finished online after an
 * offline start; and the one-time merge of an instant-app cookie into local saves. Sign-in and
 * Firestore state is reset before each test.
 */
package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.instantapps.InstantApps;
import com.google.firebase.firestore.FirebaseFirestore;
import com.obbevel.box.blocks.levels.Generator;
import com.obbevel.box.blocks.levels.LevelsBuilder;
import com.obbevel.box.blocks.util.Progress;
import com.obbevel.common.saves.SavesHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * The application context, shared by the game and the handlers the test creates.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void resetStandIns() {
        GoogleSignIn.resetStandIn();
        FirebaseFirestore.resetStandIn();
    }

    /**
     * A new handler over the game's own name reads and writes the same saved values that the
     * activity uses.
     */
    private SavesHandler saves() {
        return new SavesHandler(ctx, BoxBlocks.GAME_NAME);
    }

    /** The stored progress document of the signed-in player, read as a fresh reader would. */
    private Progress cloudProgress(GameDriver driver) {
        // A null uID means the Firebase sign-in never happened, and the message says so.
        Object uid = driver.field("uID");
        assertNotNull("signed in to Firebase", uid);
        // toObject maps the stored document into a Progress, as another device would read it.
        return FirebaseFirestore.getInstance().collection("users_game_progress").document((String) uid)
                .get().getResult().toObject(Progress.class);
    }

    /** A returning player who has reached stage 3 with this level stored. */
    private String playerAtStageThree(int score, int hints) {
        // Two saved games put the player on stage 3, and the level generated for index 2 is
        // stored. Its stored string is returned so it can be compared with the cloud copy.
        SavesHandler saves = saves();
        saves.setSavedTOTALGames(2);
        saves.setSavedTOTALScore(score);
        saves.setNumberOfHints(hints);
        LevelsBuilder.storeLevel(saves, Generator.generateNewLevel(2));
        return LevelsBuilder.getStoredLevel(saves);
    }

    private GameDriver signedInStart(String email) {
        GameDriver driver = new GameDriver();
        // answerSignIn returns false when no sign-in screen was requested, which fails the start.
        assertTrue("sign-in screen asked for", driver.answerSignIn(email));
        driver.acceptPrivacyIfShown();
        driver.waitForLevel();
        return driver;
    }

    @Test
    public void signedInProgressFollowsTheAccountToASecondDevice() {
        GameDriver first = signedInStart(EMAIL);
        assertEquals("1", first.stageText());
        first.close();
        // A new player on stage 1 has gameLevel 0 in the cloud once the app is closed.
        assertEquals(0, cloudProgress(first).getGameLevel());

        // The player reaches stage 3 on this device; local progress is further than the cloud's,
        // so it is kept, and leaving the app stores it.
        String stored = playerAtStageThree(57, 9);
        GameDriver again = new GameDriver();
        again.acceptPrivacyIfShown();
        again.waitForLevel();
        assertEquals("3", again.stageText());
        // A null result means no sign-in activity was started, because the account is remembered.
        assertNull("no sign-in screen for a signed-in player", shadowOf(again.activity).getNextStartedActivityForResult());
        again.close();
        // Closing uploaded the local progress: 2 games, the stored level, score 57 and 9 hints.
        Progress cloud = cloudProgress(again);
        assertEquals(2, cloud.getGameLevel());
        assertEquals(stored, cloud.getLevel());
        assertEquals(57, cloud.getGameScore());
        assertEquals(9, cloud.getNumberOfHints());

        // A second device: fresh app data, the same account.
        for (String prefs : new String[]{"obbevel_" + BoxBlocks.GAME_NAME, "firebase_auth_standin",
                "firestore_standin", "instantapps_standin"}) {
            // Deleting these preference stores removes the game's saves and the other stored
            // states named here, so only the account links the two runs.
            ctx.deleteSharedPreferences(prefs);
        }
        GoogleSignIn.resetStandIn();
        // The zero confirms the wipe before the second sign-in.
        assertEquals(0, saves().getSavedTOTALGames());
        GameDriver second = signedInStart(EMAIL);
        // The cloud progress is written back into local saves, and the board is rebuilt
        // identically.
        assertEquals("3", second.stageText());
        assertEquals(stored, LevelsBuilder.getStoredLevel(saves()));
        assertEquals(57, saves().getSavedTOTALScore());
        assertEquals(9, saves().getNumberOfHints());
        assertEquals(again.boardText(), second.boardText());
    }

    @Test
    public void signOutFromTheMenuStoresProgressAndStopsSilentSignIn() {
        GameDriver driver = signedInStart(EMAIL);
        String uid = (String) driver.field("uID");
        // The score is changed after sign-in, so sign-out must upload the new value 33.
        saves().setSavedTOTALScore(33);

        ((View) driver.field("menu")).performClick();
        // Idling runs pending main-thread work so the menu dialog is shown.
        driver.idle(0);
        Dialog menu = ShadowDialog.getLatestDialog();
        View signIn = menu.findViewById(R.id.sign_in_button);
        View signOut = menu.findViewById(R.id.sign_out_button);
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertEquals(View.GONE, signIn.getVisibility());
        signOut.performClick();
        driver.idle(0);

        // Sign-out stored the local score in the player's document before the account was dropped.
        assertEquals(33, FirebaseFirestore.getInstance().collection("users_game_progress").document(uid)
                .get().getResult().toObject(Progress.class).getGameScore());
        assertEquals(View.GONE, signOut.getVisibility());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertNull(driver.field("signedInAccount"));
        assertNull(GoogleSignIn.getLastSignedInAccount(ctx));
        // This flag is what stops the next start from opening the sign-in screen.
        assertTrue(saves().getBooleanParam("SignInWasCancelled", false));
        driver.close();

        GameDriver next = new GameDriver();
        next.waitForLevel();
        assertNull("no sign-in screen after sign-out", shadowOf(next.activity).getNextStartedActivityForResult());
        assertNull(next.field("signedInAccount"));

        // The menu's sign-in button asks for the sign-in screen again.
        ((View) next.field("menu")).performClick();
        next.idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).performClick();
        // The same account maps back to the same uID, and signing in on purpose clears the
        // cancelled flag.
        assertTrue(next.answerSignIn(EMAIL));
        assertNotNull(next.field("signedInAccount"));
        assertEquals(uid, next.field("uID"));
        assertFalse(saves().getBooleanParam("SignInWasCancelled", true));

        // Out and in again as another player in the same session: that player's own progress.
        ((View) next.field("menu")).performClick();
        next.idle(0);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.sign_out_button).performClick();
        next.idle(0);
        // The same menu dialog is reused, and its buttons still work after sign-out.
        again.findViewById(R.id.sign_in_button).performClick();
        assertTrue(next.answerSignIn("bob@example.com"));
        // The other account gets its own document: closing stores 77 there while the first
        // document keeps 33.
        assertNotEquals(uid, next.field("uID"));
        saves().setSavedTOTALScore(77);
        next.close();
        assertEquals(77, cloudProgress(next).getGameScore());
        assertEquals(33, FirebaseFirestore.getInstance().collection("users_game_progress").document(uid)
                .get().getResult().toObject(Progress.class).getGameScore());
    }

    /** Started offline, the player finishes a level online: sign-in is asked for and play goes on. */
    @Test
    public void levelDoneOnlineAfterAnOfflineStartAsksForSignInAndGoesOn() {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // The network is saved so it can be restored, and a null active network makes the start
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GameDriver d = new GameDriver();
        d.acceptPrivacyIfShown();
        d.waitForLevel();
        assertNull("no sign-in screen offline", shadowOf(d.activity).getNextStartedActivityForResult());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The two drags finish stage 1, as the stage then reads 2, and the idle lets the finish
        // and the sign-in request run.
        PlayTest.drag(d, 0, 0, 0);
        PlayTest.drag(d, 1, 0, 1);
        d.idle(3000);
        // The sign-in screen appears once online and is answered with null, after which play
        // continues on stage 2.
        assertTrue(d.answerSignIn(null));
        assertEquals("2", d.stageText());
        assertEquals("..#\n...\n...\n", d.boardText());
    }

    @Test
    public void instantAppCookieIsMergedOnceAndCleared() throws Exception {
        // The cookie carries 2 games, this level string, score 40, 5 hints and the no-ads flag,
        // and each of these is checked after the merge.
        String level = LevelsBuilder.levelToString(Generator.generateNewLevel(2));
        setCookie(new Progress(2, level, 40, 5, true));

        GameDriver first = GameDriver.startToLevel();
        assertEquals("3", first.stageText());
        assertEquals(40, saves().getSavedTOTALScore());
        assertEquals(5, saves().getNumberOfHints());
        assertTrue("no-ads flag taken over", saves().isAdRemoved());
        assertEquals(level, LevelsBuilder.getStoredLevel(saves()));
        // The empty cookie after the merge is what keeps it from being merged a second time.
        assertEquals(0, InstantApps.getPackageManagerCompat(ctx).getInstantAppCookie().length);
        first.close();

        // Cookie progress behind the local one: only the larger hint count is taken, and the
        // local no-ads flag is kept.
        setCookie(new Progress(0, "", 1, 8, false));
        GameDriver second = new GameDriver();
        second.waitForLevel();
        assertEquals("3", second.stageText());
        assertEquals(40, saves().getSavedTOTALScore());
        // Hints 8 beat the local 5, while the cookie's score 1 loses to the local 40.
        assertEquals(8, saves().getNumberOfHints());
        assertTrue(saves().isAdRemoved());
        assertEquals(0, InstantApps.getPackageManagerCompat(ctx).getInstantAppCookie().length);
    }

    /**
     * Writes a Progress into the instant-app cookie with Java serialization.
     */
    private void setCookie(Progress progress) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream at the end of the try flushes the object data before toByteArray
        // takes the bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(progress);
        }
        assertTrue(InstantApps.getPackageManagerCompat(ctx).setInstantAppCookie(bos.toByteArray()));
        // The app is not running as an instant app, so the installed app's cookie-reading path is
        // the one exercised.
        assertFalse(InstantApps.getPackageManagerCompat(ctx).isInstantApp());
    }
}
