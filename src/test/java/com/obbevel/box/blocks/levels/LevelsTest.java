/*
 * Tests level storage and generation. LevelsBuilder turns a Level into a comma-separated string
 * and back, and also restores it from per-key saves. Generator and LevelThread make levels that
 * must verify as exactly covered. DifficultyProcessor keeps a shifting error history in saves, and
 * figures are compared regardless of cell order. Before each test, GameData is initialised with a
 * fresh SavesHandler, and the tests change saved totals that generation is expected to follow.
 */
package com.obbevel.box.blocks.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbevel.box.blocks.BoxBlocks;
import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.saves.SavesHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    private SavesHandler saves;

    @Before
    public void setUp() {
        saves = new SavesHandler(RuntimeEnvironment.getApplication(), BoxBlocks.GAME_NAME);
        GameData.initInstance(saves, RuntimeEnvironment.getApplication());
    }

    @Test
    public void levelStringRoundTrip() {
        Level level = LevelsBuilder.initLevel3();
        String saved = LevelsBuilder.levelToString(level);
        Level back = LevelsBuilder.restoreLevelFromString(saved);
        // The round trip is checked by serializing again and comparing the strings.
        assertEquals(saved, LevelsBuilder.levelToString(back));
        assertEquals(3, back.getHints().size());
        // The third hint's position saves as "2.0", and its figure equals the level's first
        // figure.
        assertEquals("2.0", back.getHints().get(2).getPos().toSaveString());
        assertTrue(back.getHints().get(2).getFig().equalsToFigure(level.getFigures().get(0)));

        // Without hints the string stops after the figures; they come back as null.
        Level noHints = new Level(level.getTypes(), level.getFigures(), null);
        String bare = LevelsBuilder.levelToString(noHints);
        // The string without hints is a prefix of the full one.
        assertTrue(saved.startsWith(bare));
        Level bareBack = LevelsBuilder.restoreLevelFromString(bare);
        assertNull(bareBack.getHints());
        assertEquals(bare, LevelsBuilder.levelToString(bareBack));

        // A broken hint part loses the hints only.
        Level broken = LevelsBuilder.restoreLevelFromString(bare + "2,x.y;:0.0^");
        assertNull(broken.getHints());
        assertEquals(bare, LevelsBuilder.levelToString(broken));
        // A string cut off before the figures restores to no level at all.
        assertNull(LevelsBuilder.restoreLevelFromString("3,4,"));
    }

    @Test
    public void storedLevelRestoresOnceThenFromThePerKeyForm() {
        Level level = LevelsBuilder.initLevel2();
        LevelsBuilder.storeLevel(saves, level);
        assertEquals(LevelsBuilder.levelToString(level), LevelsBuilder.levelToString(LevelsBuilder.restoreLevel(saves)));
        // restoreLevel removes the string key after reading it, so the default comes back.
        assertEquals("the string is read once", "none", saves.getStringParam("BoxBlocks.LevelString", "none"));

        // The per-key form: size 1 by 2, one figure of type BALL_2 with 2 points, where only the
        // second point's col is set. Keys left unset read as 0, as the zeros in the expected
        // string show.
        saves.setIntParam("BoxBlocks.x", 1);
        saves.setIntParam("BoxBlocks.y", 2);
        saves.setIntParam("BoxBlocks.c", 1);
        saves.setStringParam("BoxBlocks.type.0.0", "LEVEL_0");
        saves.setStringParam("BoxBlocks.type.0.1", "LEVEL_0");
        saves.setStringParam("BoxBlocks.figure.0.type", "BALL_2");
        saves.setIntParam("BoxBlocks.figure.0.pointssize", 2);
        saves.setIntParam("BoxBlocks.figure.0.points.1.col", 1);
        Level keyed = LevelsBuilder.restoreLevel(saves);
        assertEquals("1,2,1,LEVEL_0,LEVEL_0,BALL_2,2,0,0,0,1,0,", LevelsBuilder.levelToString(keyed));

        // Setting null removes the key, so the default is returned.
        saves.setStringParam("BoxBlocks.type.0.1", null);
        assertEquals("def", saves.getStringParam("BoxBlocks.type.0.1", "def"));
    }

    @Test
    public void generatedLevelsAreSolvableAndGrowWithLevelsCompleted() throws Exception {
        for (int n = 0; n < 3; n++) {
            Level fixed = Generator.generateNewLevel(n);
            // The first three stages are fixed: 2, 2 and 3 figures, and each verifies.
            assertEquals(n == 2 ? 3 : 2, fixed.getFigures().size());
            assertTrue(LevelThread.verifyLevel(fixed));
        }
        // Each completed total is paired with a minimum figure count and checked over the four
        // stages that follow it; for example, 20 games means stages 21 to 24 need at least 5
        // figures.
        int[] completed = {3, 20, 200, 1500};
        int[] minFigures = {3, 5, 5, 6};
        int[] maxCells = new int[completed.length];
        for (int k = 0; k < completed.length; k++) {
            saves.setSavedTOTALGames(completed[k]);
            for (int n = completed[k]; n < completed[k] + 4; n++) {
                Level level = Generator.generateNewLevel(n);
                assertTrue("stage " + (n + 1), LevelThread.verifyLevel(level));
                assertTrue(level.getFigures().size() >= minFigures[k]);
                for (Figure f : level.getFigures()) {
                    maxCells[k] = Math.max(maxCells[k], f.getVolume());
                }
            }
        }
        // At 3 games the largest figure has 4 cells, and by 1500 some figure has more.
        assertEquals(4, maxCells[0]);
        assertTrue(maxCells[3] > 4);

        // A level prepared in the background is handed out once.
        LevelThread.getLevel();
        // getLevel starts a background build, and the private static generatedLevel is polled by
        // reflection until the build has finished.
        Field prepared = LevelThread.class.getDeclaredField("generatedLevel");
        prepared.setAccessible(true);
        while (prepared.get(null) == null) {
            Thread.sleep(10);
        }
        // Two calls return different objects, so the prepared level was handed out only once.
        assertNotSame(LevelThread.getLevel(), LevelThread.getLevel());

        // Not covered exactly: a figure short, or one too many.
        Level level = LevelsBuilder.initLevel1();
        // Without one figure the board is not covered, and with a figure added twice it is covered
        // too much; both fail.
        Figure extra = level.getFigures().remove(1);
        assertFalse(LevelThread.verifyLevel(level));
        level.getFigures().add(extra);
        level.getFigures().add(extra);
        assertFalse(LevelThread.verifyLevel(level));
    }

    @Test
    public void errorHistoryShiftsOneLevelPerCall() {
        saves.setSavedTOTALGames(20);
        // No history: every level counts 2 errors, so the count drops to the minimum.
        assertEquals(3, DifficultyProcessor.getFiguresNum());
        // With the last level's errors set to 0 and the stored history at 1,0,0,0, each entry
        // moves back one place: proc.-1 becomes 0, proc.-2 takes the old 1, and proc.-3 the old 0.
        DifficultyProcessor.setLastLevelErrors(0);
        for (int i = 1; i <= 4; i++) {
            saves.setIntParam("proc." + (-i), i == 1 ? 1 : 0);
        }
        int num = DifficultyProcessor.getFiguresNum();
        assertTrue(num == 4 || num == 5);
        assertEquals(0, saves.getIntParam("proc.-1", -9));
        assertEquals(1, saves.getIntParam("proc.-2", -9));
        assertEquals(0, saves.getIntParam("proc.-3", -9));
    }

    @Test
    public void figuresMatchInAnyCellOrder() {
        // The same three cells in another order are equal, while a figure with one cell different
        // is not.
        Figure a = Figure.fromSaveString("0.0;1.0;1.1;");
        Figure b = Figure.fromSaveString("1.1;0.0;1.0;");
        assertTrue(a.equalsToFigure(b));
        assertFalse(a.equalsToFigure(Figure.fromSaveString("0.0;1.0;0.1;")));
    }
}
