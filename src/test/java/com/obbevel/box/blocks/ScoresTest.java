/*
 * Robolectric tests for global scores. GameServerStandIn is started and cleared before every test
 * and started again after each one, because one test stops it. Players are seeded straight into
 * the game's shared preferences so that tutorial, privacy and sign-in are skipped. Levels are
 * finished by tapping the hint button repeatedly, and dialogs are read by flattening their
 * TextView texts into "[a][b]" strings that are polled with waitFor. ScoreService is called
 * directly to seed the server and to query ranks and top lists, and rankByThread runs
 * PositionRetrieveThread and captures its message.
 */
package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obbevel.common.ad.service.AdService;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.PositionRetrieveThread;
import com.obbevel.common.score.ScoreService;
import com.obbevel.server.GameServerStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    @Before
    public void reset() {
        GameServerStandIn.start();
        GameServerStandIn.clear();
        AdService.resetForTest();
        GoogleSignIn.resetStandIn();
    }

    @After
    public void serverBack() {
        // Restarts the server after every test, so the stop in the connection-error test does not
        // affect later tests.
        GameServerStandIn.start();
    }

    /** A returning player (tutorial, privacy and sign-in behind them) at the given stage, with hints. */
    static GameDriver returning(int stage, Intent intent) {
        // Writes the saved keys directly: totalGames is stage - 1, so stage 56 stores 55, and
        // there are 60 hints; commit() writes synchronously, so the values exist before the driver
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("obbevel_boxblocks", Context.MODE_PRIVATE).edit()
                .putInt("totalGames", stage - 1).putBoolean("TUTORIAL_DONE", true)
                .putBoolean("PrivacyPolicyAccepted", true).putBoolean("SignInWasCancelled", true)
                .putInt("hints", 60).commit();
        GameDriver driver = new GameDriver(intent);
        driver.waitForLevel();
        return driver;
    }

    /** Plays the level with the hint button until it is complete and the next one is on the board. */
    static void finishLevel(GameDriver d) {
        Object level = d.level();
        // Stops after 30 taps, once the level object changes (compared by identity), or once no
        // empty cell is left on the board.
        for (int i = 0; i < 30 && d.level() == level && d.boardText().contains("."); i++) {
            ((View) d.field("showVideoButton")).performClick();
            d.idle(1200);
        }
        // Completing the board does not swap the level at once, so this waits for the swap and
        // then lets the new level settle.
        d.waitFor(() -> d.level() != level);
        d.idle(500);
    }

    /** The texts of the latest showing dialog whose texts start so, else "". */
    static String dialogText(String start) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and returns the first showing dialog whose flattened text begins
        // with start.
        for (int i = shown.size() - 1; i >= 0; i--) {
            StringBuilder sb = new StringBuilder();
            texts(shown.get(i).getWindow().getDecorView(), sb);
            if (shown.get(i).isShowing() && sb.toString().startsWith(start)) {
                return sb.toString();
            }
        }
        return "";
    }

    private static void texts(View v, StringBuilder sb) {
        // Buttons and EditTexts are TextViews too, so a Close button appears as "[Close]".
        if (v instanceof TextView) {
            sb.append('[').append(((TextView) v).getText()).append(']');
        }
        // Depth-first and parent before children, so texts appear in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static boolean waitDialog(GameDriver d, String start) {
        // Polls until a matching dialog shows; a false result means the wait gave up.
        return d.waitFor(() -> !dialogText(start).isEmpty());
    }

    private static void tapScore(GameDriver d) {
        ((View) ((View) d.field("pointsString")).getParent()).performClick();
    }

    private static void typeName(GameDriver d, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.submit_score_edit)).setText(name);
        dialog.findViewById(R.id.submit_score_ok).performClick();
        // Gives the name check and the submission time to start before the next step.
        d.idle(200);
    }

    @Test
    public void headerScoreSubmitsWithANameThenShowsTheGlobalRank() {
        // The client reads the server address from the app, so the game starts first. Bob's 1000
        // and Cid's 0 lie above and below the totals of any two levels (at most 400 points each).
        GameDriver d = returning(56, new Intent(Intent.ACTION_MAIN));
        assertTrue(new ScoreService(1000, "boxblocks", "classic").submit("u1", "Bob"));
        assertTrue(new ScoreService(0, "boxblocks", "classic").submit("u2", "Cid"));
        SavesHandler saves = d.activity.getSaves();
        finishLevel(d);
        int total = saves.getSavedTOTALScore();
        assertEquals("57", d.stageText());

        // Not submitted yet and no name saved: the name dialog; 2 or 26 characters are refused.
        tapScore(d);
        assertTrue(waitDialog(d, "[Your score: " + total + "]"));
        typeName(d, "Al");
        typeName(d, "abcdefghijklmnopqrstuvwxyz");
        // Both names were refused, so the name dialog stays open and the global score remains -1
        // (never submitted).
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(-1, saves.getGlobalSavedTOTALScore());
        typeName(d, "Alice");
        assertTrue(waitDialog(d, "[Global scores]"));
        // The ranking shown is Bob 1000, then Alice with the new total, then Cid 0, with Alice at
        // rank 2.
        assertEquals("[Global scores][1. Bob][1000][2. Alice][" + total + "][3. Cid][0][Your rank: 2 (" + total
                + " points)][Close]", dialogText("[Global"));
        assertEquals(total, saves.getGlobalSavedTOTALScore());
        assertEquals("Alice", saves.getSavedNameForScore());
        ShadowDialog.getLatestDialog().dismiss();

        // Submitted: the tap only shows the records.
        tapScore(d);
        assertTrue(waitDialog(d, "[Global scores]"));
        ShadowDialog.getLatestDialog().dismiss();

        // A new total with a saved name: submitted under that name at once, with its new rank.
        finishLevel(d);
        int total2 = saves.getSavedTOTALScore();
        tapScore(d);
        assertTrue(waitDialog(d, "[Global scores]"));
        // The resubmitted total appears under the saved name, still in second place.
        assertTrue(dialogText("[Global").contains("[2. Alice][" + total2 + "]"));
        assertEquals(total2, saves.getGlobalSavedTOTALScore());
    }

    @Test
    public void highScoreDialogAfterStageTenTakesANameAndSubmits() {
        GameDriver d = returning(10, new Intent(Intent.ACTION_MAIN));
        finishLevel(d);
        int total = d.activity.getSaves().getSavedTOTALScore();
        assertEquals("11", d.stageText());
        // Finishing stage 10 opens the name dialog by itself, without a tap on the score.
        assertTrue(waitDialog(d, "[Your score: " + total + "]"));
        typeName(d, "Dora");
        assertTrue(waitDialog(d, "[Global scores]"));
        assertEquals("[Global scores][1. Dora][" + total + "][Your rank: 1 (" + total + " points)][Close]", dialogText("[Global"));
        // getPosition is zero-based, while the dialog shows rank 1 for the same score.
        assertEquals(Integer.valueOf(0), new ScoreService(total, "boxblocks", "classic").getPosition());
    }

    @Test
    public void serverDownShowsTheConnectionErrorAndPlayGoesOn() {
        GameDriver d = returning(56, new Intent(Intent.ACTION_MAIN));
        SavesHandler saves = d.activity.getSaves();
        saves.setSavedNameForScore("Alice");
        GameServerStandIn.stop();

        tapScore(d);
        assertTrue(waitDialog(d, "[Connection error]"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.error_close));
        // A failed submission leaves the global score at -1.
        assertEquals(-1, saves.getGlobalSavedTOTALScore());
        ShadowDialog.getLatestDialog().findViewById(R.id.error_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The error does not block play; the next level still comes.
        finishLevel(d);
        assertEquals("57", d.stageText());

        // The client answers "unknown" in every call; the rank thread hands null on.
        ScoreService service = new ScoreService(10, "boxblocks", "classic");
        assertNull(service.getTop(5));
        assertFalse(service.submit("u1", "Bob"));
        assertNull(rankByThread(d, service));
    }

    @Test
    public void clientSubmitsSignedScoresAndReadsRankAndTop() {
        GameDriver d = returning(2, new Intent(Intent.ACTION_MAIN));
        assertTrue(new ScoreService(50, "boxblocks", "classic").submit("u1", "Bob"));
        assertTrue(new ScoreService(80, "boxblocks", "classic").submit("u2", "Cid"));
        // The best score of a user stays; other games and modes are other lists.
        assertTrue(new ScoreService(30, "boxblocks", "classic").submit("u1", "Bob"));
        // Other modes and other games are separate lists, so Eve's 999 is not counted in the
        // boxblocks classic list.
        assertTrue(new ScoreService(999, "boxblocks", "duel").submit("u3", "Eve"));
        assertTrue(new ScoreService(999, "othergame", "classic").submit("u3", "Eve"));
        // Names the server refuses.
        assertFalse(new ScoreService(90, "boxblocks", "classic").submit("u4", "Al"));
        assertFalse(new ScoreService(90, "boxblocks", "classic").submit("u4", null));

        // Against Cid 80 and Bob 50, a score of 60 is beaten only by 80, which gives position 1.
        assertEquals(Integer.valueOf(1), rankByThread(d, new ScoreService(60, "boxblocks", "classic")));
        // An equal score is not counted as ahead, so 80 gets position 0.
        assertEquals(Integer.valueOf(0), new ScoreService(80, "boxblocks", "classic").getPosition());
        assertEquals(Integer.valueOf(2), new ScoreService(10, "boxblocks", "classic").getPosition());
        JSONArray top = new ScoreService(0, "boxblocks", "classic").getTop(5);
        // Two entries remain: Bob's best of 50 replaced neither by 30 nor by a new row, Cid, and
        // no refused names.
        assertEquals(2, top.length());
        assertEquals("Cid", top.optJSONObject(0).optString("name"));
        assertEquals(50, top.optJSONObject(1).optInt("score"));
    }

    private static Integer rankByThread(GameDriver d, ScoreService service) {
        // The "none" marker tells "no answer yet" apart from an answer of null.
        final AtomicReference<Object> got = new AtomicReference<>("none");
        // The handler runs on the main looper, which the driver's waitFor keeps processing while
        // it polls.
        new PositionRetrieveThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                got.set(msg.obj);
            }
        }, service).start();
        assertTrue(d.waitFor(() -> !"none".equals(got.get())));
        // A null msg.obj passes through the cast and is returned as null.
        return (Integer) got.get();
    }
}
