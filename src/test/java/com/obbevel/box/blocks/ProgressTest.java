package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbevel.box.blocks.levels.LevelsBuilder;
import com.obbevel.common.saves.SavesHandler;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    @Before
    public void reset() {
        FirebaseFirestore.resetStandIn();
    }

    @Test
    public void restartKeepsStageLevelScoreHintsAndSettings() {
        GameDriver d = GameDriver.startToLevel();
        PlayTest.drag(d, 0, 0, 0);
        PlayTest.drag(d, 1, 0, 1);
        d.idle(3000);
        PlayTest.drag(d, 0, 0, 0);
        PlayTest.drag(d, 1, 1, 1);
        d.idle(3000);
        assertEquals("3", d.stageText());
        String level = LevelsBuilder.levelToString(d.level());
        SavesHandler saves = new SavesHandler(d.activity, BoxBlocks.GAME_NAME);
        saves.setVibro(false);
        int hints = saves.getNumberOfHints();
        d.close();

        GameDriver again = new GameDriver();
        again.answerSignIn(null);
        again.acceptPrivacyIfShown();
        again.waitForLevel();
        assertEquals("3", again.stageText());
        assertEquals(level, LevelsBuilder.levelToString(again.level()));
        saves = new SavesHandler(again.activity, BoxBlocks.GAME_NAME);
        assertEquals(2, saves.getSavedTOTALScore());
        assertEquals("2", ((android.widget.TextView) again.field("pointsString")).getText().toString());
        assertEquals(hints, saves.getNumberOfHints());
        assertFalse(saves.isVibro());
    }
}
