/*
 * Robolectric tests that drive the header menu and the back key through GameDriver and HintsTest
 * helpers. Each menu entry is tapped, and the test checks the dialog, started intent or saved
 * state that follows. The @Before step resets static and singleton state (ad service, billing
 * answer, the no-ads flag, music), because these outlive a single test and would otherwise carry
 * into the next one. The settings test also restarts the game to check that switch states persist
 * and that a code-entry row appears at a later stage.
 */
package com.obbevel.box.blocks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.obbevel.billing.BillingStandIn;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.ad.service.AdService;
import com.obbevel.common.score.ScoreService;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.common.sound.SoundManager;
import com.obbevel.server.GameServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void reset() {
        AdService.resetForTest();
        // Purchases answer as unpaid until a test turns this on, as the no-ads steps do.
        BillingStandIn.setAnswerPaid(false);
        // A static flag keeps its value between tests, so it is put back to false before each one.
        ObbevelActivity.NO_AD_NO_LINKS = false;
        // The music singleton may still hold a player from an earlier test; stopping it lets
        // musicPlaying start out false.
        MusicManager.getInstance().stop();
        // The music file is a placeholder the media shadow cannot read: any track plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Taps the header's menu button, then the entry; answers the dialog showing afterwards. */
    static Dialog entry(GameDriver d, int id) {
        HintsTest.tap(d, (View) d.field("menu"));
        Dialog menu = HintsTest.shownDialog();
        menu.findViewById(id).performClick();
        // Gives posted work time to run, so the entry's dialog or started activity exists before
        // it is read.
        d.idle(100);
        // Every entry closes the menu, whatever it opens next.
        assertFalse(menu.isShowing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null when no new dialog is showing, so assertNull(entry(...)) means the entry
        // only started an activity or changed state.
        return latest != menu && latest.isShowing() ? latest : null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Intent started(GameDriver d) {
        // Pops the next recorded intent, so consecutive calls return successive starts; each link
        // entry below reads exactly one.
        return shadowOf(d.activity).getNextStartedActivity();
    }

    @Test
    public void menuEntriesOpenTheirDialogsAndLinks() {
        GameDriver d = HintsTest.startAt(1, 3);
        // A browser and a sharing app are installed.
        ShadowPackageManager pm = shadowOf(d.activity.getPackageManager());
        // Registers one component for http/https VIEW and text/plain SEND, so the link and share
        // entries have an activity to resolve to.
        ComponentName app = new ComponentName("other.app", "other.app.Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(app, view);
        IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, send);

        View menuButton = (View) d.field("menu");
        // Checks that the button's background was created from the b_menu drawable resource.
        assertEquals(R.drawable.b_menu, shadowOf(menuButton.getBackground()).getCreatedFromResId());
        HintsTest.tap(d, menuButton);
        Dialog menu = HintsTest.shownDialog();
        // While the menu shows, the header button is not clickable, so a second tap cannot open a
        // second menu; closing the menu re-enables it.
        assertFalse(menuButton.isClickable());
        menu.findViewById(R.id.exit).performClick();
        d.idle(0);
        assertFalse(menu.isShowing());
        assertTrue(menuButton.isClickable());

        Dialog help = entry(d, R.id.menu_help);
        assertEquals("Help", text(help, R.id.error_title));
        assertEquals(d.activity.getString(R.string.help_content), text(help, R.id.error_text));
        help.findViewById(R.id.error_close).performClick();
        // The record entry answers with a dialog of its own.
        assertNotNull(entry(d, R.id.menu_record));
        // Clears the server so the global list holds only Bob's 1000.
        GameServerStandIn.clear();
        assertTrue(new ScoreService(1000, "boxblocks", "classic").submit("u1", "Bob"));
        entry(d, R.id.menu_global);
        // The global list comes once the score server has answered.
        assertTrue(ScoresTest.waitDialog(d, "[Global scores][1. Bob][1000][Your rank: 2 ("));
        ShadowDialog.getLatestDialog().dismiss();

        assertNull(entry(d, R.id.menu_privacy));
        assertEquals("http://studio.example/?page_id=583", started(d).getDataString());
        assertNull(entry(d, R.id.menu_tos));
        assertEquals("http://studio.example/?page_id=991", started(d).getDataString());
        assertNull(entry(d, R.id.menu_rate));
        // Rating opens the store page directly with a VIEW intent, not a chooser.
        Intent rate = started(d);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obbevel.box.blocks", rate.getDataString());
        assertNull(entry(d, R.id.menu_share));
        // Sharing wraps a SEND intent in a chooser; its text fills send_text with the app name,
        // the saved score and the package name.
        Intent chooser = started(d);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(d.activity.getString(R.string.send_text, d.activity.getString(R.string.app_name), d.activity.getSaves().getSavedScore(),
                "com.obbevel.box.blocks"), share.getStringExtra(Intent.EXTRA_TEXT));

        // New game: the stage starts again with an empty board.
        HintsTest.hintButton(d).performClick();
        d.idle(1500);
        // The hint has placed a figure, so the board is no longer in its starting layout.
        assertEquals("oo#\no..\no..\n", d.boardText());
        // The stage label stays 2 and the board matches its start, so the new game restarts the
        // current stage rather than advancing it.
        assertNull(entry(d, R.id.menu_play));
        assertEquals("2", d.stageText());
        assertEquals("..#\n...\n...\n", d.boardText());

        // No ads: unpaid nothing changes; paid (set here) the entry becomes "about".
        assertNull(entry(d, R.id.menu_about_noads));
        // The unpaid tap still starts a purchase for the no-ads SKU; only the stored flag stays
        // unchanged.
        assertEquals(BillingStandIn.SKU_NO_ADS, BillingStandIn.getLastSku());
        assertFalse(d.activity.getSaves().isAdRemoved());
        BillingStandIn.setAnswerPaid(true);
        assertNull(entry(d, R.id.menu_about_noads));
        assertTrue(d.activity.getSaves().isAdRemoved());
        // With ads removed, the same entry now opens the About dialog.
        Dialog about = entry(d, R.id.menu_about_noads);
        assertEquals("About", text(about, R.id.error_title));
        about.dismiss();

        HintsTest.tap(d, (View) d.field("menu"));
        HintsTest.shownDialog().findViewById(R.id.menu_exit).performClick();
        d.idle(100);
        // The menu's exit entry finishes the activity without an extra confirmation dialog.
        assertTrue(d.activity.isFinishing());
    }

    static <T> List<T> views(Dialog dialog, Class<T> type) {
        // Collects every view of the given type under the dialog's decor view, in HintsTest.views
        // order; the settings test relies on that order to index the switches.
        return HintsTest.views(dialog.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    static boolean musicPlaying() {
        // Reads the private player field by reflection and treats a non-null player as music being
        // on.
        return GameDriver.field(MusicManager.getInstance(), "player") != null;
    }

    @Test
    public void settingsAreKeptAndObeyedByTheManagers() {
        GameDriver d = HintsTest.startAt(1, 3);
        ShadowVibrator vibrator = shadowOf((Vibrator) d.activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Placing a figure before the settings change plays sound1 and vibrates for 40 ms, the
        // baseline the later checks compare against.
        HintsTest.drag(d, 1, 0, 0);
        assertTrue(shadowOf((SoundPool) GameDriver.field(SoundManager.getInstance(), "soundPool")).wasResourcePlayed(R.raw.sound1));
        assertEquals(40, vibrator.getMilliseconds());

        Dialog settings = entry(d, R.id.menu_settings);
        List<Switch> s = views(settings, Switch.class);
        // Stage 2 shows three switches and no code-entry field.
        assertEquals(3, s.size());
        assertTrue(views(settings, EditText.class).isEmpty());
        // The first start turns the music off; sound and vibration are on.
        assertFalse(s.get(0).isChecked());
        assertFalse(musicPlaying());
        for (Switch sw : s) {
            // Each click flips one switch: music turns on, and sound and vibration turn off.
            sw.performClick();
        }
        assertTrue(musicPlaying());
        // Clears the recorded vibration, so the 0 below shows that nothing vibrated after the
        // switch change.
        ShadowVibrator.reset();
        // The hint takes the square back and places its figure: no sound, no vibration now.
        HintsTest.hintButton(d).performClick();
        d.idle(1500);
        assertEquals("oo#\no..\no..\n", d.boardText());
        SoundPool pool = (SoundPool) GameDriver.field(SoundManager.getInstance(), "soundPool");
        // Still one playback of sound1, the one from the earlier drag, so the hint's placement
        // played no sound.
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.sound1).size());
        assertEquals(0, vibrator.getMilliseconds());
        d.close();

        // Kept over a restart; from level 55 (stage 56) the settings have the row that loads a level by code.
        d = HintsTest.startAt(55, 3);
        // Music is playing as soon as the game restarts, taken from the saved setting.
        assertTrue(musicPlaying());
        settings = entry(d, R.id.menu_settings);
        s = views(settings, Switch.class);
        assertTrue(s.get(0).isChecked());
        assertFalse(s.get(1).isChecked());
        assertFalse(s.get(2).isChecked());
        // The extra EditText is the code-entry row mentioned above.
        assertEquals(1, views(settings, EditText.class).size());
    }

    @Test
    public void backKeyAsksAndQuittingSavesAndFinishes() {
        GameDriver d = HintsTest.startAt(1, 3);
        // A single ACTION_DOWN back event is enough to open the exit dialog.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        d.activity.dispatchKeyEvent(back);
        Dialog exit = HintsTest.shownDialog();
        exit.findViewById(R.id.core_exit_stay).performClick();
        assertFalse(exit.isShowing());
        // Choosing to stay only closes the dialog; the activity keeps running.
        assertFalse(d.activity.isFinishing());

        d.activity.dispatchKeyEvent(back);
        exit = HintsTest.shownDialog();
        exit.findViewById(R.id.core_exit_quit).performClick();
        assertTrue(d.activity.isFinishing());
        assertFalse(musicPlaying());
        // After quitting, the saved hint count still reads 3.
        assertEquals(3, d.activity.getSaves().getNumberOfHints());
    }
}
