package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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
        RuntimeEnvironment.getApplication().getSharedPreferences("obbevel_boxblocks", 0).edit()
                .putInt("totalGames", games).putInt("hints", hints).putBoolean("TUTORIAL_DONE", true)
                .putBoolean("PrivacyPolicyAccepted", true).putBoolean("SignInWasCancelled", true).commit();
        GameDriver driver = new GameDriver();
        driver.waitForLevel();
        return driver;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger tap on the view (down and up inside it). */
    static void tap(GameDriver d, View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        d.idle(0);
    }

    /** Drags tray figure n so that its origin lands on the board cell (row, col). */
    static void drag(GameDriver d, int n, int row, int col) {
        FigureLayout v = ((List<FigureLayout>) d.field("figuresLayouts")).get(n);
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        d.idle(0);
        View drag = (View) d.field("dragFigure");
        int cell = (int) d.field("cellSize"), gapY = (int) d.field("gapY");
        float x = col * cell + (int) d.field("gapX") + (int) d.field("paddingX") + 1
                - (v.getLeft() - drag.getWidth() / 2 - cell / 5);
        float y = row * cell - gapY - d.level().getRows() * cell + drag.getHeight() / 2 + cell / 2 + 1;
        touch(v, MotionEvent.ACTION_MOVE, x, y);
        d.idle(0);
        touch(v, MotionEvent.ACTION_UP, x, y);
        d.idle(0);
    }

    static View hintButton(GameDriver d) {
        return (View) d.field("showVideoButton");
    }

    static String hintCount(GameDriver d) {
        TextView count = (TextView) d.field("hintCount");
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static View shopItem(Dialog shop, String tag) {
        return shop.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void hintOnStageTwoTakesBackThePlayersFigureAndPlacesItsOwn() {
        GameDriver d = startAt(1, 3);
        assertEquals("2", d.stageText());
        assertEquals("3", hintCount(d));

        drag(d, 1, 0, 0);
        assertEquals("oo#\noo.\n...\n", d.boardText());

        hintButton(d).performClick();
        d.idle(1500);
        assertEquals("oo#\no..\no..\n", d.boardText());
        assertEquals("2", hintCount(d));
        assertEquals(2, d.activity.getSaves().getNumberOfHints());
        List<?> tray = (List<?>) d.field("figuresSet");
        assertEquals(1, tray.size());
        assertTrue(tray.get(0) == d.level().getFigures().get(1));
    }

    @Test
    public void outOfHintsOpensTheShopWhosePurchasesAnswerUnpaid() {
        GameDriver d = startAt(1, 0);
        assertEquals("", hintCount(d));
        hintButton(d).performClick();
        Dialog shop = shownDialog();
        VideoButton video = (VideoButton) shopItem(shop, "VIDEO");
        assertFalse(video.isVideoReady());
        assertEquals("NO VIDEO", ((TextView) video.getChildAt(1)).getText().toString());
        video.performClick();
        assertFalse(shop.isShowing());
        assertEquals(0, d.activity.getSaves().getNumberOfHints());

        String[][] packs = {{"10Hints", BillingStandIn.SKU_HINTS_10}, {"20/25Hints", BillingStandIn.SKU_HINTS_20_NO_ADS}};
        for (String[] pack : packs) {
            hintButton(d).performClick();
            shopItem(shownDialog(), pack[0]).performClick();
            d.idle(0);
            assertEquals(pack[1], BillingStandIn.getLastSku());
            assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
            assertEquals(0, d.activity.getSaves().getNumberOfHints());
            assertFalse(d.activity.getSaves().isAdRemoved());
        }
        assertEquals("", hintCount(d));
    }

    @Test
    public void paidPurchasesGrantHintsAndNoAdsAndAreKept() {
        BillingStandIn.setAnswerPaid(true);
        GameDriver d = startAt(1, 0);
        assertEquals(View.INVISIBLE, d.activity.findViewById(R.id.adLayout).getVisibility());
        hintButton(d).performClick();
        shopItem(shownDialog(), "20/25Hints").performClick();
        d.idle(0);
        assertEquals("20", hintCount(d));
        assertTrue(d.activity.getSaves().isAdRemoved());
        assertEquals(View.GONE, d.activity.findViewById(R.id.adLayout).getVisibility());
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
        ((android.view.ViewGroup) shownDialog().findViewById(R.id.linearLayout2)).getChildAt(0).performClick();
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
        assertEquals(0, d.activity.getSaves().getNumberOfHints());
        assertNotSame(before, d.boardText());
        assertEquals(1, ((List<?>) d.field("placedFigures")).size());
    }

    @Test
    public void idlePlayerIsNudgedTowardsTheHintButNotInTheTutorial() {
        GameDriver d = startAt(1, 3);
        d.idle(15000);
        assertFalse(nudgeShown(d));
        d.idle(6000);
        assertTrue(nudgeShown(d));
        d.close();

        d = GameDriver.startToLevel();
        d.idle(25000);
        assertFalse(nudgeShown(d));
    }

    static boolean nudgeShown(GameDriver d) {
        try {
            Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View v : (List<View>) GameDriver.field(wmg, "mViews")) {
                if (v.isShown() && v.toString() != null && findText(v, "Stuck? Tap the bulb for a hint!")) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (findText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
