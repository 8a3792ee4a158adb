/*
 * Robolectric tests that play levels with real touch events. layout() measures the window at
 * display size so views have positions. press, move and touchBoard then convert board cell
 * coordinates into MotionEvents in the frames the activity reads, using its private sizes
 * (cellSize, gapX, gapY, paddingX, paddingY) read by reflection through GameDriver.field. The
 * tests cover placing and rejecting figures, the tutorial hand, finishing and failing a level,
 * taking a figure back, a padded wide field, persistence across a restart, and which Board cells
 * count as elements. startAtStage seeds the saved game count so a driver opens at a chosen stage.
 */
package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.levels.LevelsBuilder;
import com.obbevel.common.Game;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.sound.SoundManager;
import com.obbevel.common.ui.Board;
import com.obbevel.common.ui.CellElem;
import com.obbevel.common.ui.CellEmpty;
import com.obbevel.common.ui.CellShadow;
import com.obbevel.common.ui.Type;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Before
    public void reset() {
        // Static state would otherwise carry over between tests, so it is reset before each one.
        FirebaseFirestore.resetStandIn();
    }

    /** Lays the window out at the display size, as the screen does. */
    static void layout(GameDriver d) {
        int w = d.activity.getResources().getDisplayMetrics().widthPixels;
        int h = d.activity.getResources().getDisplayMetrics().heightPixels;
        View root = d.activity.getWindow().getDecorView();
        // Without an exact measure and layout, getLeft, getWidth and getHeight return 0 and the
        // coordinates built in move would be wrong.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    static int num(GameDriver d, String name) {
        // Unboxes the reflected field; a null field would throw NullPointerException here.
        return (Integer) d.field(name);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0; the event is recycled only
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @SuppressWarnings("unchecked")
    static View slot(GameDriver d, int n) {
        // Index n of figuresLayouts is tray slot n; move sends its events to this same view.
        return ((List<View>) d.field("figuresLayouts")).get(n);
    }

    /** Presses tray figure n. */
    static void press(GameDriver d, int n) {
        // Lays out before the press so the slot has a position.
        layout(d);
        touch(slot(d, n), MotionEvent.ACTION_DOWN, 10, 10);
        // Lays out again after the press, so the drag view that move measures has a size.
        layout(d);
    }

    /**
     * Moves the pressed figure n so the drag view puts its first cell over board cell (row, col),
     * in the tray-relative finger coordinates BoxBlocks reads; up releases it there.
     */
    static void move(GameDriver d, int n, int row, int col, boolean up) {
        View drag = (View) d.field("dragFigure");
        int cell = num(d, "cellSize");
        View slot = slot(d, n);
        // Converts board column to slot-relative x; with cell 100, gapX 10, paddingX 0, slot left
        // 300, drag width 200 and col 1: 100 + 10 + 0 - (300 - 100 - 20) = -70.
        float x = col * cell + num(d, "gapX") + num(d, "paddingX")
                - (slot.getLeft() - drag.getWidth() / 2 - cell / 5);
        // With row 0, cell 100, gapY 10, 3 rows and drag height 200: 0 - 10 - 300 + 100 + 50 =
        // -160; the negative value lies above the slot that receives the events.
        float y = row * cell - num(d, "gapY") - d.level().getRows() * cell + drag.getHeight() / 2 + cell / 2;
        touch(slot, MotionEvent.ACTION_MOVE, x, y);
        // Without up the figure stays held, so a test can inspect the preview before releasing.
        if (up) {
            touch(slot, MotionEvent.ACTION_UP, x, y);
        }
    }

    static void drag(GameDriver d, int n, int row, int col) {
        press(d, n);
        move(d, n, row, col, true);
    }

    /** Touches board cell (row, col) as a finger on the field. */
    static void touchBoard(GameDriver d, int row, int col) {
        layout(d);
        int cell = num(d, "cellSize");
        // Aims at the cell centre in the field's own coordinates; with gapX 10, paddingX 0, cell
        // 100 and col 2, x is 10 + 250 = 260.
        float x = num(d, "gapX") + num(d, "paddingX") + (col + 0.5f) * cell;
        float y = num(d, "gapY") + num(d, "paddingY") + (row + 0.5f) * cell;
        View field = (View) d.field("fieldLayout");
        touch(field, MotionEvent.ACTION_DOWN, x, y);
        touch(field, MotionEvent.ACTION_UP, x, y);
    }

    static String popupText() {
        // Assumes the latest popup's content view is a single TextView.
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString();
    }

    static boolean played(int raw) {
        return shadowOf((SoundPool) GameDriver.field(SoundManager.getInstance(), "soundPool")).wasResourcePlayed(raw);
    }

    static GameDriver startAtStage(int stage) {
        // Seeding stage - 1 finished games makes the driver open at that stage; stage 2 stores 1.
        new SavesHandler(RuntimeEnvironment.getApplication(), BoxBlocks.GAME_NAME).setSavedTOTALGames(stage - 1);
        return GameDriver.startToLevel();
    }

    @Test
    public void stageOneByTouchesReachesStageTwo() {
        GameDriver d = GameDriver.startToLevel();
        SavesHandler saves = new SavesHandler(d.activity, BoxBlocks.GAME_NAME);
        Figure first = d.level().getFigures().get(0);
        // Records the hand's left margin before the first placement, to measure how far it moves.
        int handStep0 = ((RelativeLayout.LayoutParams) ((View) d.field("hand")).getLayoutParams()).leftMargin;

        // Over a spot where it does not fit: no preview; released there it goes back to the tray.
        press(d, 0);
        move(d, 0, 0, 1, false);
        // An empty figureCells list means no preview is shown where the figure cannot fit.
        assertTrue(((List<?>) d.field("figureCells")).isEmpty());
        move(d, 0, 1, 1, true);
        assertEquals("...\n.#.\n...\n", d.boardText());
        assertEquals(View.VISIBLE, slot(d, 0).getVisibility());

        // Over its place: previewed on the four cells, then placed.
        press(d, 0);
        move(d, 0, 0, 0, false);
        // Preview cells are listed as (row, col).
        assertEquals("[(0,0), (1,0), (2,0), (2,1)]", d.field("figureCells").toString());
        move(d, 0, 0, 0, true);
        assertEquals("o..\no#.\noo.\n", d.boardText());
        CellEmpty filled = (CellEmpty) d.board().get(2, 1);
        int colour = ((GradientDrawable) d.activity.getResource(first.getSpecType())).getColor().getDefaultColor();
        // The filled cell takes its background colour from the figure's spec drawable.
        assertEquals(colour, ((GradientDrawable) GameDriver.field(filled, "bgImage")).getColor().getDefaultColor());
        assertTrue(played(R.raw.sound1));
        Vibrator vibrator = (Vibrator) d.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // A placed figure's tray slot is hidden rather than removed, so taking the figure back can
        // show it again.
        assertEquals(View.INVISIBLE, slot(d, 0).getVisibility());
        int handStep1 = ((RelativeLayout.LayoutParams) ((View) d.field("hand")).getLayoutParams()).leftMargin;
        // Each placement moves the hand right by a fifth of the screen width.
        assertEquals(d.activity.getResources().getDisplayMetrics().widthPixels / 5, handStep1 - handStep0);

        // No take-back during the tutorial.
        touchBoard(d, 0, 0);
        assertEquals("o..\no#.\noo.\n", d.boardText());

        drag(d, 1, 0, 1);
        assertEquals("\nLevel 1 done!\n+1 point", popupText());
        assertTrue(played(R.raw.sound3));
        // Keeps a reference to a cell before the level ends, because the next level replaces the
        // board.
        View flying = d.board().get(0, 0);
        d.idle(3000);
        assertTrue("the cells fly off", flying.getTranslationY() > 0);

        assertEquals("2", d.stageText());
        assertEquals("..#\n...\n...\n", d.boardText());
        // One finished level counts as one game and one point, matching the "+1 point" popup.
        assertEquals(1, saves.getSavedTOTALGames());
        assertEquals(1, saves.getSavedTOTALScore());
        assertNull("the tutorial is over", d.field("hand"));
        assertFalse(d.activity.isShowTutorial());
    }

    @Test
    public void levelThatCannotBeFinishedFailsAndUndoesTheLastMove() {
        GameDriver d = startAtStage(2);
        // The square in the top-left corner leaves no room for the L.
        drag(d, 1, 0, 0);
        assertEquals("\nNo figure fits any more. Try again!\n", popupText());
        assertTrue(played(R.raw.sound4));
        // After this single failed placement, levelErrors reads 2.
        assertEquals(2, num(d, "levelErrors"));
        d.idle(2000);
        // After the failure popup, the last move is undone: the board returns to its start and the
        // slot shows again.
        assertEquals("..#\n...\n...\n", d.boardText());
        assertEquals(View.VISIBLE, slot(d, 1).getVisibility());
        assertEquals("2", d.stageText());
    }

    @Test
    public void placedFigureTouchedOnTheBoardGoesBackToTheTray() {
        GameDriver d = startAtStage(2);
        drag(d, 0, 0, 0);
        assertEquals("oo#\no..\no..\n", d.boardText());
        // Touching any one cell of the placed figure, here its lowest, takes the whole figure
        // back.
        touchBoard(d, 2, 0);
        assertEquals("..#\n...\n...\n", d.boardText());
        assertEquals(View.VISIBLE, slot(d, 0).getVisibility());
        // Back in play: it can be placed again.
        drag(d, 0, 0, 0);
        assertEquals("oo#\no..\no..\n", d.boardText());
    }

    /** On a screen with more width than the board's height, the field is padded left and right. */
    @Test
    @Config(qualifiers = "w400dp-h440dp")
    public void placedFigureTouchedOnAWideFieldGoesBackToTheTray() {
        GameDriver d = startAtStage(2);
        // At this screen size the field is padded horizontally; touchBoard adds paddingX, so the
        // touch still lands on cell (1, 2).
        assertTrue(num(d, "paddingX") > 0);
        drag(d, 1, 1, 1);
        assertEquals("..#\n.oo\n.oo\n", d.boardText());
        touchBoard(d, 1, 2);
        assertEquals("..#\n...\n...\n", d.boardText());
    }

    /** Closing the app and starting it again keeps the progress. */
    @Test
    public void restartKeepsStageLevelScoreHintsAndSettings() {
        GameDriver d = GameDriver.startToLevel();
        drag(d, 0, 0, 0);
        drag(d, 1, 0, 1);
        // Waits out the fly-off animation so the next level is on the board before the next drags.
        d.idle(3000);
        drag(d, 0, 0, 0);
        drag(d, 1, 1, 1);
        d.idle(3000);
        assertEquals("3", d.stageText());
        // The level is serialised so the restarted game can be compared to it by content.
        String level = LevelsBuilder.levelToString(d.level());
        SavesHandler saves = new SavesHandler(d.activity, BoxBlocks.GAME_NAME);
        // Vibration is turned off before closing, to check that settings persist too.
        saves.setVibro(false);
        int hints = saves.getNumberOfHints();
        d.close();

        GameDriver again = new GameDriver();
        again.acceptPrivacyIfShown();
        again.waitForLevel();
        assertEquals("3", again.stageText());
        assertEquals(level, LevelsBuilder.levelToString(again.level()));
        // Two finished levels at one point each give a saved score of 2.
        assertEquals(2, saves.getSavedTOTALScore());
        assertEquals("2", ((TextView) again.field("pointsString")).getText().toString());
        assertEquals(hints, saves.getNumberOfHints());
        assertFalse(saves.isVibro());
    }

    @Test
    public void boardCellsFreeFilledAndBlocked() {
        Context ctx = RuntimeEnvironment.getApplication();
        Game game = new Game(null, 0);
        // One row by three columns, so (0, 3) and (-1, 0) lie outside the board.
        Board board = new Board(1, 3);
        board.insert(0, 0, new CellElem(ctx, game, 0, 0, Type.LEVEL_0));
        board.insert(0, 1, new CellEmpty(ctx, game, 0, 1));
        board.insert(0, 2, new CellShadow(ctx, game, 0, 2));
        assertTrue(board.isElemAt(0, 0));
        assertFalse(board.isElemAt(0, 1));
        assertFalse(board.isElemAt(0, 2));
        // Out-of-range positions return false rather than throwing.
        assertFalse(board.isElemAt(0, 3));
        assertFalse(board.isElemAt(-1, 0));
    }
}
