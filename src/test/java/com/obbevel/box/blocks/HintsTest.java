package com.obbevel.box.blocks;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.obbevel.billing.BillingStandIn;
import com.obbevel.box.blocks.figures.FigureLayout;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.ad.service.AdService;
import com.obbevel.common.record.RateShareNoAdsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    @Before
    public void reset() {
        AdService.resetForTest();
        BillingStandIn.setAnswerPaid(false);
        ObbevelActivity.NO_AD_NO_LINKS = false;
        ObbevelActivity.BONUS = false;
    }

    /** A returning player (tutorial done, privacy accepted, sign-in declined) on stage games + 1. */
    static GameDriver startAt(int games, int hints) {
        // The file name and keys must match the game's own. commit() writes synchronously, so the
        // values are in place before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("obbevel_boxblocks", 0).edit()
                .putInt("totalGames", games).putInt("hints", hints).putBoolean("TUTORIAL_DONE", true)
                .putBoolean("PrivacyPolicyAccepted", true).putBoolean("SignInWasCancelled", true).commit();
        GameDriver driver = new GameDriver();
        driver.waitForLevel();
        return driver;
    }

    static void touch(GameDriver d, View v, int action, float x, float y) {
        // Coordinates are relative to the view; each event is followed by one 100 ms looper step.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        d.idle(0);
    }

    static void tap(GameDriver d, View v) {
        touch(d, v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(d, v, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Drags tray figure n so that its origin lands on the board cell (row, col). */
    static void drag(GameDriver d, int n, int row, int col) {
        FigureLayout v = ((List<FigureLayout>) d.field("figuresLayouts")).get(n);
        touch(d, v, MotionEvent.ACTION_DOWN, 0, 0);
        View drag = (View) d.field("dragFigure");
        int cell = (int) d.field("cellSize"), gapY = (int) d.field("gapY");
        // These offsets must follow the game's own drag geometry; if that changes, drops land on
        // other cells. The +1 keeps the point inside the cell, off its edge.
        float x = col * cell + (int) d.field("gapX") + (int) d.field("paddingX") + 1
                - (v.getLeft() - drag.getWidth() / 2 - cell / 5);
        float y = row * cell - gapY - d.level().getRows() * cell + drag.getHeight() / 2 + cell / 2 + 1;
        touch(d, v, MotionEvent.ACTION_MOVE, x, y);
        touch(d, v, MotionEvent.ACTION_UP, x, y);
    }

    static View hintButton(GameDriver d) {
        return (View) d.field("showVideoButton");
    }

    static String hintCount(GameDriver d) {
        TextView count = (TextView) d.field("hintCount");
        // A hidden count reads as "", which is how zero hints shows.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static View shopItem(Dialog shop, String tag) {
        // Shop items are found by tag anywhere in the dialog's window.
        return shop.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void hintOnStageTwoTakesBackThePlayersFigureAndPlacesItsOwn() {
        // Stage 2 (one game played) with 3 hints.
        GameDriver d = startAt(1, 3);
        assertEquals("2", d.stageText());
        assertEquals("3", hintCount(d));

        drag(d, 1, 0, 0);
        // The player's figure fills the top-left 2×2 corner.
        assertEquals("oo#\noo.\n...\n", d.boardText());

        hintButton(d).performClick();
        d.idle(1500);
        // The hint takes the player's figure off the board and places its own figure elsewhere,
        // costing one hint.
        assertEquals("oo#\no..\no..\n", d.boardText());
        assertEquals("2", hintCount(d));
        assertEquals(2, d.activity.getSaves().getNumberOfHints());
        List<?> tray = (List<?>) d.field("figuresSet");
        assertEquals(1, tray.size());
        // Identity check: the tray holds the level's own second figure object again.
        assertTrue(tray.get(0) == d.level().getFigures().get(1));
    }

    @Test
    public void outOfHintsOpensTheShopWhosePurchasesAnswerUnpaid() {
        GameDriver d = startAt(1, 0);
        assertEquals("", hintCount(d));
        hintButton(d).performClick();
        Dialog shop = shownDialog();
        VideoButton video = (VideoButton) shopItem(shop, "VIDEO");
        // No ready video: the button reads NO VIDEO, and clicking it closes the shop without
        // granting a hint.
        assertFalse(video.isVideoReady());
        assertEquals("NO VIDEO", ((TextView) video.getChildAt(1)).getText().toString());
        video.performClick();
        assertFalse(shop.isShowing());
        assertEquals(0, d.activity.getSaves().getNumberOfHints());

        hintButton(d).performClick();
        shopItem(shownDialog(), "20/25Hints").performClick();
        d.idle(0);
        // Without ads removed, the first pack is the SKU that also removes ads.
        assertEquals(BillingStandIn.SKU_HINTS_20_NO_ADS, BillingStandIn.getLastSku());
        // An unpaid answer grants nothing and leaves the ads on.
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.activity.getSaves().getNumberOfHints());
        assertFalse(d.activity.getSaves().isAdRemoved());
        assertEquals("", hintCount(d));
    }

    @Test
    public void paidPurchasesGrantHintsAndNoAdsAndAreKept() {
        BillingStandIn.setAnswerPaid(true);
        GameDriver d = startAt(1, 0);
        // Ads show at start; once removed, the layout becomes GONE, not just invisible.
        assertEquals(View.INVISIBLE, d.activity.findViewById(R.id.adLayout).getVisibility());
        hintButton(d).performClick();
        shopItem(shownDialog(), "20/25Hints").performClick();
        d.idle(0);
        assertEquals("20", hintCount(d));
        assertTrue(d.activity.getSaves().isAdRemoved());
        assertEquals(View.GONE, d.activity.findViewById(R.id.adLayout).getVisibility());
        // Closed before restarting; the saves, including removed ads, outlive the first activity.
        d.close();

        // After a restart with the hints used up, the second pack is 25 hints.
        ObbevelActivity.NO_AD_NO_LINKS = false;
        d = startAt(1, 0);
        assertEquals(View.GONE, d.activity.findViewById(R.id.adLayout).getVisibility());
        hintButton(d).performClick();
        shopItem(shownDialog(), "20/25Hints").performClick();
        d.idle(0);
        assertEquals(BillingStandIn.SKU_HINTS_25, BillingStandIn.getLastSku());
        assertEquals("25", hintCount(d));
    }

    @Test
    public void readyVideoInTheShopGrantsAHintAndUsesIt() {
        GameDriver d = startAt(1, 0);
        AdService.setVideoReadyForTest(true, true);
        // The reward dialog's bonus video comes first: +2 hints.
        RateShareNoAdsHandler.rewardDialog(d.activity.getSaves(), 0);
        ((ViewGroup) shownDialog().findViewById(R.id.linearLayout2)).getChildAt(0).performClick();
        d.idle(0);
        assertEquals("2", hintCount(d));
        hintButton(d).performClick();
        d.idle(1500);
        hintButton(d).performClick();
        d.idle(1500);
        // Both figures placed by hints: stage 2 done, stage 3 starts with no hints left.
        assertTrue(d.waitFor(() -> "3".equals(d.stageText())));
        d.idle(3000);
        String before = d.boardText();

        AdService.setVideoReadyForTest(true, true);
        hintButton(d).performClick();
        VideoButton video = (VideoButton) shopItem(shownDialog(), "VIDEO");
        assertTrue(video.isVideoReady());
        assertEquals("VIDEO", ((TextView) video.getChildAt(1)).getText().toString());
        video.performClick();
        d.idle(1500);
        // The video's hint is granted and spent at once: the count stays 0 and exactly one figure
        // is placed.
        assertEquals(0, d.activity.getSaves().getNumberOfHints());
        assertNotEquals(before, d.boardText());
        assertEquals(1, ((List<?>) d.field("placedFigures")).size());
    }

    @Test
    public void idlePlayerIsNudgedTowardsTheHintButNotInTheTutorial() throws Exception {
        GameDriver d = startAt(1, 3);
        // The game's clock passes about 15.1 s with no nudge, then 21.2 s in all with one: the
        // idle threshold lies between.
        d.idle(15000);
        assertFalse(nudgeShown());
        d.idle(6000);
        assertTrue(nudgeShown());
        d.close();

        // Second start through the full start-up flow; 25.1 s of idling must not bring the nudge.
        d = GameDriver.startToLevel();
        d.idle(25000);
        assertFalse(nudgeShown());
    }

    /** The views of the given type in the tree under root. */
    static <T> List<T> views(View root, Class<T> type, List<T> out) {
        // Depth-first: root before its children.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** The nudge popup is a window of its own holding the text. */
    static boolean nudgeShown() throws ReflectiveOperationException {
        // Reads WindowManagerGlobal's private mViews list through reflection, which holds every
        // window root, popups included. A framework change to that field breaks this check.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        for (View root : (List<View>) GameDriver.field(windows, "mViews")) {
            for (TextView t : views(root, TextView.class, new ArrayList<TextView>())) {
                // The text must equal the game's string exactly; windows not shown do not count.
                if (root.isShown() && "Stuck? Tap the bulb for a hint!".equals(t.getText().toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
