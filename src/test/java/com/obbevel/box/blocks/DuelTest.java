package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obbevel.common.R;
import com.obbevel.common.duel.DuelDialogs;
import com.obbevel.common.duel.service.DuelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs against Robolectric's Android, so dialogs, views and the main looper work in a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class DuelTest {

    /** The caller's duel backend: records what the dialogs ask of it. */
    static class Duels implements DuelService {
        /**
         * Records calls in order, so the test can check that the name is set before the duel
         * starts.
         */
        final List<String> calls = new ArrayList<>();

        public void setName(String name) {
            calls.add("name " + name);
        }

        public void startDuel() {
            calls.add("start");
        }
    }

    private static void enter(EditText edit, String text) {
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void nameRulesThenDuelStartsAndFinishRestartsTheLevel() {
        GameDriver d = GameDriver.startToLevel();
        Duels duels = new Duels();
        DuelDialogs.showNameDialog(d.activity, duels, d.activity.getSaves(),
                d.activity.getResources().getDisplayMetrics(), duels);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText edit = nameDialog.findViewById(R.id.submit_score_edit);

        // Too short or too long, by OK and by Enter: refused with the popup, the dialog stays.
        String error = "The name must be 3 to 25 characters long.";
        // "Al" has 2 characters and the alphabet 26: one just under and one just over the 3 to 25
        // range.
        for (String name : new String[] {"Al", "abcdefghijklmnopqrstuvwxyz"}) {
            edit.setText(name);
            nameDialog.findViewById(R.id.submit_score_ok).performClick();
            assertTrue(name, nameDialog.isShowing() && PromptTest.showsText(d.activity, error));
            // Lets the game's clock run on between attempts, so the next check does not find the
            // popup left by this one.
            d.idle(1200);
            enter(edit, name);
            assertTrue(name, nameDialog.isShowing() && PromptTest.showsText(d.activity, error));
            d.idle(1200);
        }
        // No refused name may reach the duel backend, by either path.
        assertTrue(duels.calls.isEmpty());

        // Five characters, submitted by Enter: the dialog closes and the name is saved.
        enter(edit, "Alice");
        assertTrue(!nameDialog.isShowing());
        assertEquals("Alice", d.activity.getSaves().getSavedNameForScore());
        Dialog duelDialog = ShadowDialog.getLatestDialog();
        duelDialog.findViewById(R.id.duel_ok).performClick();
        // The exact sequence is asserted: one name call, then one start.
        assertEquals("[name Alice, start]", duels.calls.toString());

        // The finish dialog's button starts the level again: the placed hint figure is gone.
        String empty = d.boardText();
        ((View) d.field("showVideoButton")).performClick();
        d.idle(1500);
        assertNotEquals(empty, d.boardText());
        DuelDialogs.showDuelFinishDialog(d.activity, R.string.app_name, "You won", R.string.get);
        Dialog finish = ShadowDialog.getLatestDialog();
        // error_close is the finish dialog's button.
        finish.findViewById(R.id.error_close).performClick();
        d.idle(500);
        assertTrue(!finish.isShowing());
        // The restarted level shows the board as it was before the hint.
        assertEquals(empty, d.boardText());
    }
}
