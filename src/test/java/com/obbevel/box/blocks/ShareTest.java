/*
 * Tests sharing a level by code and loading it back, either from the settings menu's load row or
 * through a view link resolved to BoxBlocks. share() taps the header button and reads the code
 * from the dialog. The code is then fed to loadFromSettings() or to an intent from link(), and the
 * tests watch the stage text switch to "#" plus the code. The drive helpers come from ScoresTest.
 * Each test starts with the game server running and empty and with ad and sign-in state reset, and
 * the server is started again afterwards because the last test stops it.
 */
package com.obbevel.box.blocks;

import static com.obbevel.box.blocks.ScoresTest.dialogText;
import static com.obbevel.box.blocks.ScoresTest.finishLevel;
import static com.obbevel.box.blocks.ScoresTest.returning;
import static com.obbevel.box.blocks.ScoresTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obbevel.common.ad.service.AdService;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Starts a returning player the normal way, as opposed to opening a level link.
     */
    private static final Intent MAIN = new Intent(Intent.ACTION_MAIN);

    @Before
    public void reset() {
        // Every test begins from a running, emptied server, so codes and scores from earlier tests
        // cannot be found again.
        GameServerStandIn.start();
        GameServerStandIn.clear();
        AdService.resetForTest();
        GoogleSignIn.resetStandIn();
    }

    @After
    public void serverBack() {
        // The unknown-code test stops the server part way through, and starting it here leaves it
        // up for later tests.
        GameServerStandIn.start();
    }

    /** The link the share dialog sends, handed to the activity that Android resolves it to. */
    private static Intent link(String code) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18765/level/boxblocks/" + code))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the link against the manifest, so this checks that
        // BoxBlocks is the activity that receives it. A null result fails the assertion with null
        // as the actual value instead of crashing on found.activityInfo.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(BoxBlocks.class.getName(), found == null ? null : found.activityInfo.name);
        // Naming the class explicitly makes both newIntent and a fresh start deliver the intent to
        // BoxBlocks.
        return intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
    }

    /** Taps the header's share button and answers the code shown in the dialog. */
    private static String share(GameDriver d) {
        // The button is found by position: two parents up from the points text is the header row,
        // and the button is the first child of the first child of its fourth child. Any change to
        // the header layout breaks this path.
        ViewGroup row = (ViewGroup) ((View) d.field("pointsString")).getParent().getParent();
        View button = ((ViewGroup) ((ViewGroup) row.getChildAt(3)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(waitDialog(d, "[Level shared][Code of this level: "));
        // (?s) lets .* run across line breaks, so only the digits after the label are kept;
        // "[Level shared][Code of this level: 42][OK]" yields "42".
        return dialogText("[Level shared]").replaceAll("(?s).*Code of this level: (\\d+).*", "$1");
    }

    /** Menu, settings, the load-by-code row: types the code and taps load. */
    private static void loadFromSettings(GameDriver d, String code) {
        ((View) d.field("menu")).performClick();
        // The idle lets the menu dialog appear before getLatestDialog reads it.
        d.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_settings).performClick();
        d.idle(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        // The edit field is found by walking the settings window rather than by id.
        EditText edit = findEdit(settings.getWindow().getDecorView());
        edit.setText(code);
        ((ViewGroup) edit.getParent()).getChildAt(4).performClick();
        d.idle(300);
    }

    private static EditText findEdit(View v) {
        // Depth-first search that checks children before the view itself and returns the first
        // EditText in child order, or null. For a view that is not a group the loop ends at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    @Test
    public void shareThenLoadByCodeFromSettingsGivesPointsOnce() {
        // The player is on stage 56, and the check of 55 saved games shows the stage number is
        // games plus one.
        GameDriver d = returning(56, MAIN);
        SavesHandler saves = d.activity.getSaves();
        String own = d.boardText();
        // The stored own level is captured so the test can show that loading a shared level leaves
        // it untouched.
        String stored = saves.getStringParam("BoxBlocks.LevelString", null);
        String code = share(d);
        // OK starts a chooser, and the text inside the wrapped send intent must end with the code
        // and its link.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_ok).performClick();
        Intent chooser = shadowOf(d.activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Code " + code + ": http://localhost:18765/level/boxblocks/" + code));

        // The total is read before loading, so the points of the shared level can be added to it
        // below.
        int total = saves.getSavedTOTALScore();
        loadFromSettings(d, code);
        assertTrue(d.waitFor(() -> ("#" + code).equals(d.stageText())));
        // The shared level is the player's own, so its board matches the one seen before sharing.
        assertEquals(own, d.boardText());
        assertEquals(stored, saves.getStringParam("BoxBlocks.LevelString", null));
        int points = d.level().getScore();
        finishLevel(d);
        // After the shared level the own stage 56 returns: the score grows by the level's points
        // but the games count stays at 55.
        assertEquals("56", d.stageText());
        assertEquals(total + points, saves.getSavedTOTALScore());
        assertEquals(55, saves.getSavedTOTALGames());

        // The second time the same code gives no points.
        loadFromSettings(d, code);
        assertTrue(d.waitFor(() -> ("#" + code).equals(d.stageText())));
        finishLevel(d);
        // The unchanged total shows the repeat load gave no points.
        assertEquals(total + points, saves.getSavedTOTALScore());
    }

    @Test
    public void linkIntentLoadsTheLevelWhileRunningAndAtStart() {
        GameDriver d = returning(56, MAIN);
        String code = share(d);
        // Dismissing instead of tapping OK starts no chooser.
        ShadowDialog.getLatestDialog().dismiss();
        // Finishing moves the player to 57, so the link load must replace a level other than the
        // shared one.
        finishLevel(d);
        assertEquals("57", d.stageText());

        // newIntent covers a running activity, and the next driver covers a cold start from the
        // link.
        d.controller.newIntent(link(code));
        assertTrue(d.waitFor(() -> ("#" + code).equals(d.stageText())));
        d.close();

        GameDriver started = new GameDriver(link(code));
        assertTrue(started.waitFor(() -> ("#" + code).equals(started.stageText())));
    }

    @Test
    public void unknownCodeShowsTheLevelLoadingDialogAndTheOwnLevel() {
        // Code 999 exists on no server, so the error dialog shows and the own stage 56 stays.
        GameDriver d = returning(56, link("999"));
        assertTrue(waitDialog(d, "[Loading level]"));
        assertEquals("[Loading level][The level with code 999 could not be loaded.][OK]", dialogText("[Loading"));
        assertEquals("56", d.stageText());

        // A code typed in settings fails the same way.
        loadFromSettings(d, "123456");
        assertTrue(waitDialog(d, "[Loading level][The level with code 123456 could not be loaded.]"));
        assertEquals("56", d.stageText());
        d.close();

        // The server down: the connection error, and the own level.
        GameDriver offline = new GameDriver(link("999"));
        GameServerStandIn.stop();
        assertTrue(waitDialog(offline, "[Connection error]"));
        // Even after the connection error the own level still loads.
        offline.waitForLevel();
        assertEquals("56", offline.stageText());
    }
}
