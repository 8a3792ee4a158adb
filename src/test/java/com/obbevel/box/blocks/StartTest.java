/*
 * Tests the first start: startToLevel goes through privacy and sign-in to stage 1 with the
 * tutorial hand, and a second start over the same saves shows neither the privacy dialog nor the
 * sign-in screen.
 */
package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFlowReachesStageOneWithTheTutorial() {
        GameDriver driver = GameDriver.startToLevel();

        assertEquals("1", driver.stageText());
        // Stage 1 has this fixed board with two figures, and a non-null hand field means the
        // tutorial is shown.
        assertEquals("...\n.#.\n...\n", driver.boardText());
        assertEquals(2, driver.level().getFigures().size());
        assertNotNull("tutorial hand", driver.field("hand"));
    }

    @Test
    public void privacyDialogShowsOnlyOnTheFirstStart() {
        GameDriver first = GameDriver.startToLevel();
        // The close keeps the saved data, so the second driver starts as a returning player.
        first.close();

        GameDriver second = new GameDriver();
        // False means the privacy dialog did not appear.
        assertFalse(second.acceptPrivacyIfShown());
        second.waitForLevel();
        assertTrue(second.board() != null);
        // The cancelled sign-in was remembered: no sign-in screen this time.
        assertNull(shadowOf(second.activity).getNextStartedActivityForResult());
    }
}
