package com.obbevel.box.blocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obbevel.box.blocks.levels.Level;
import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.common.ui.Board;
import com.obbevel.common.ui.CellElem;
import com.obbevel.common.ui.CellEmpty;
import com.obbevel.common.ui.CellShadow;
import com.obbevel.common.util.Point;
import com.obbevel.server.GameServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Does the host's part for the launcher and the tests: starts BoxBlocks as Android would, runs
 * its main looper (and waits for its background threads), answers the sign-in screen and
 * accepts the privacy dialog as a player would.
 */
public class GameDriver {

    public final ActivityController<BoxBlocks> controller;
    public final BoxBlocks activity;

    public GameDriver(Intent intent) {
        // Started before the activity is built, because setup() already runs create, start and
        // resume.
        GameServerStandIn.start();
        controller = Robolectric.buildActivity(BoxBlocks.class, intent);
        activity = controller.setup().get();
    }

    public GameDriver() {
        // ACTION_MAIN, as a launcher starts the game.
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the game and plays the start-up flow until the level is on the board. */
    public static GameDriver startToLevel() {
        GameDriver driver = new GameDriver();
        // Order matters: the sign-in request comes first, then the privacy dialog, then the level.
        driver.answerSignIn(null);
        driver.acceptPrivacyIfShown();
        driver.waitForLevel();
        return driver;
    }

    /** Runs the main looper for the given time of the game's clock, letting background work finish. */
    public void idle(long millis) {
        // Steps of 100 ms, and t <= millis adds one step more. Example: idle(1200) advances 1300
        // ms, and idle(0) still advances 100 ms.
        long step = 100;
        for (long t = 0; t <= millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // The real-time pause lets background threads finish and post their results before the
            // next step.
            sleep(5);
        }
    }

    /** Waits (a few real seconds at the most) until the condition holds, running the looper. */
    public boolean waitFor(java.util.function.BooleanSupplier condition) {
        // At most 300 tries of 10 ms of game clock and 20 ms real sleep: about 3 s of game time
        // and 6 s of real time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        // Callers may ignore a false result; later assertions then report the failure.
        return condition.getAsBoolean();
    }

    /**
     * Answers the sign-in screen the way Android returns its result: with an account (e-mail and
     * server auth code) or, when email is null, cancelled.
     */
    public boolean answerSignIn(String email) {
        // getNextStartedActivityForResult consumes the request, so a second call finds none and
        // returns false.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        Intent data = new Intent();
        if (email != null) {
            // The server auth code is derived from the e-mail, so each account gets a distinct
            // code.
            data.putExtra("email", email).putExtra("serverAuthCode", "code-" + email);
        }
        shadowOf(activity).receiveResult(request.intent, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle(0);
        return true;
    }

    /** Taps the privacy dialog's accept button when the dialog is showing. */
    public boolean acceptPrivacyIfShown() {
        // The game's clock runs 2.1 s first so the dialog can appear. If the latest dialog is
        // another one, it has no accept view and nothing is tapped.
        idle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        View accept = dialog.findViewById(R.id.core_privacy_accept);
        if (accept == null) {
            return false;
        }
        accept.performClick();
        idle(0);
        return true;
    }

    /**
     * Closes the app as a player leaving it would (pause, stop, destroy). The tutorial hand's
     * animation loop only ends when the hand is removed; under Robolectric's paused looper a
     * destroyed activity's loop would keep the next activity's looper spinning, so it is removed
     * first.
     */
    public void close() {
        try {
            // Private method reached by name: renaming it makes close throw IllegalStateException.
            java.lang.reflect.Method removeHand = BoxBlocks.class.getDeclaredMethod("removeHand");
            removeHand.setAccessible(true);
            removeHand.invoke(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller.pause().stop().destroy();
        idle(0);
    }

    public void waitForLevel() {
        // Waits until both fields are set, then runs 600 ms more of the game's clock.
        waitFor(() -> field("board") != null && field("level") != null);
        idle(500);
    }

    public Object field(String name) {
        return field(activity, name);
    }

    /**
     * Searches from the most derived class up, so a field in a superclass is found; the first
     * match wins. An unknown name throws IllegalArgumentException.
     */
    public static Object field(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public Board board() {
        return (Board) field("board");
    }

    public Level level() {
        return (Level) field("level");
    }

    /** The stage label of the header. */
    public String stageText() {
        Object label = field("levelString");
        // A missing label reads as an empty string.
        return label == null ? "" : ((android.widget.TextView) label).getText().toString();
    }

    /** One line a row: '.' free cell, '#' blocked, 'o' filled. */
    public String boardText() {
        Board board = board();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < board.getRows(); i++) {
            for (int j = 0; j < board.getCols(); j++) {
                Object cell = board.get(i, j);
                // Any other cell type prints '?', so an unexpected cell shows in the text instead
                // of failing.
                sb.append(cell instanceof CellElem ? '.' : cell instanceof CellEmpty ? 'o' : cell instanceof CellShadow ? '#' : '?');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The tray's figures, each as its cells (row,col). */
    public String trayText() {
        StringBuilder sb = new StringBuilder();
        // Numbered from 1 here; the tests' drag index is 0-based.
        int n = 1;
        for (Figure figure : level().getFigures()) {
            sb.append("figure ").append(n++).append(" (").append(figure.getColorType()).append("):");
            for (Point p : figure.getPoints()) {
                sb.append(" (").append(p.getRow()).append(',').append(p.getCol()).append(')');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
