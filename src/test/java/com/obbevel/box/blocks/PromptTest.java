package com.obbevel.box.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.common.R;
import com.obbevel.common.record.RateShareNoAdsHandler;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.server.GameServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {

    private SavesHandler saves;

    @Before
    public void setUp() {
        // Started, then emptied, so score lists hold only what a test submits.
        GameServerStandIn.start();
        GameServerStandIn.clear();
        com.obbevel.common.ad.service.AdService.resetForTest();
        com.obbevel.common.ObbevelActivity.NO_AD_NO_LINKS = false; // set by an earlier no-ads purchase
        saves = new SavesHandler(RuntimeEnvironment.getApplication(), BoxBlocks.GAME_NAME);
    }

    /** A returning player with games-1 games played finishes the level by tapping the hint. */
    private GameDriver finishLevelAtGame(int games) {
        // The count is one short of the prompt; finishing the level brings it to the target.
        saves.setIntParam("gamesnum", games - 1);
        saves.setBooleanParam("TUTORIAL_DONE", true);
        saves.setBooleanParam("PrivacyPolicyAccepted", true);
        saves.setBooleanParam("SignInWasCancelled", true);
        // Ten hints are enough for the hint button to finish the level.
        saves.setNumberOfHints(10);
        GameDriver d = new GameDriver();
        d.waitForLevel();
        // At most six taps, so a level that never finishes cannot loop forever.
        for (int i = 0; i < 6 && saves.getGamesNum() < games; i++) {
            ((View) d.field("showVideoButton")).performClick();
            d.idle(1500);
        }
        // The prompt appears only after the finished level's animation.
        d.idle(3000);
        assertEquals(games, saves.getGamesNum());
        return d;
    }

    private static Dialog shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and contain the id that tells which prompt it is.
        assertTrue(dialog != null && dialog.isShowing() && dialog.findViewById(id) != null);
        return dialog;
    }

    /** Whether a window of the activity (a popup, a dialog) shows the text. */
    static boolean showsText(BoxBlocks activity, String text) {
        // Every window of the activity is scanned, since a popup such as "+2 hints" is not a
        // dialog.
        for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finishingALevelOffersThePromptOfThatGameCount() {
        // Game 22: the reward dialog; no video is ready, so "Get" is its only button.
        GameDriver d = finishLevelAtGame(22);
        Dialog dialog = shown(R.id.reward_title);
        ViewGroup buttons = dialog.findViewById(R.id.linearLayout2);
        assertEquals(1, buttons.getChildCount());
        int hints = saves.getNumberOfHints();
        buttons.getChildAt(0).performClick();
        // "Get" gives two hints.
        assertEquals(hints + 2, saves.getNumberOfHints());
        assertTrue(showsText(d.activity, "+2 hints"));
        d.close();

        // Game 56: the rate dialog; the rate button appears after a star is tapped, five stars
        // open the store page.
        d = finishLevelAtGame(56);
        dialog = shown(R.id.rating_bar);
        View rate = dialog.findViewById(R.id.rate_button);
        assertEquals(View.INVISIBLE, rate.getVisibility());
        ((ViewGroup) dialog.findViewById(R.id.rating_bar)).getChildAt(4).performClick();
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        Intent store = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obbevel.box.blocks", store.getDataString());
        assertTrue(saves.getBooleanParam("gamerate", false));
        d.close();

        // Game 85: the share dialog; OK opens the chooser of a SEND intent (one share app here).
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "chat";
        shadowOf(d.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        d = finishLevelAtGame(85);
        shown(R.id.share_ok).findViewById(R.id.share_ok).performClick();
        Intent chooser = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I have started " + saves.getSavedScore() + " levels in Box Blocks. Can you beat me? https://play.google.com/store/apps/details?id=com.obbevel.box.blocks",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // After one share the count is 1, which keeps the offer from coming again.
        assertEquals(1, saves.getIntParam("sharegamenum", 0));
    }

    @Test
    public void promptRulesStarsCapsAndRewardVideo() {
        GameDriver d = GameDriver.startToLevel();
        saves = d.activity.getSaves();
        // Empties the started-activity queue, so the null check below sees only rate intents.
        while (shadowOf(d.activity).getNextStartedActivity() != null) {
            // the sign-in screen, answered at the start
        }
        // Fewer than five stars: the dialog closes, no store page, not marked rated.
        saves.setIntParam("gamesnum", 56);
        RateShareNoAdsHandler.handleRateShare(saves, true, false);
        Dialog dialog = shown(R.id.rating_bar);
        ((ViewGroup) dialog.findViewById(R.id.rating_bar)).getChildAt(2).performClick();
        ((ViewGroup) dialog.findViewById(R.id.rating_bar)).getChildAt(3).performClick();
        dialog.findViewById(R.id.rate_button).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(d.activity).getNextStartedActivity());
        assertFalse(saves.getBooleanParam("gamerate", false));
        // Two taps on the stars reach the cap: the rate dialog no longer shows.
        RateShareNoAdsHandler.handleRateShare(saves, true, false);
        // The latest dialog still being the old one shows no new dialog opened.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // The share offer comes once.
        saves.setIntParam("sharegamenum", 1);
        saves.setIntParam("gamesnum", 85);
        RateShareNoAdsHandler.handleRateShare(saves, true, false);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // Game 22 with hints turned off: no reward dialog; with a video ready, the video button
        // gives two hints more than "Get".
        saves.setIntParam("gamesnum", 22);
        saves.setShowHint(false);
        RateShareNoAdsHandler.handleRateShare(saves, true, false);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        saves.setShowHint(true);
        com.obbevel.common.ad.service.AdService.setVideoReadyForTest(true, true);
        // Lets the video-ready state reach the handler before the prompt is built.
        d.idle(0);
        RateShareNoAdsHandler.handleRateShare(saves, true, false);
        ViewGroup buttons = shown(R.id.reward_title).findViewById(R.id.linearLayout2);
        assertEquals(2, buttons.getChildCount());
        int hints = saves.getNumberOfHints();
        buttons.getChildAt(0).performClick();
        d.idle(3000);
        // The video button gives four hints, two more than "Get".
        assertEquals(hints + 4, saves.getNumberOfHints());
    }
}
