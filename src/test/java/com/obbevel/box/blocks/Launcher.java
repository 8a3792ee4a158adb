package com.obbevel.box.blocks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: starts BoxBlocks under Robolectric as a phone would, plays the
 * start-up flow (sign-in screen answered "cancelled", privacy accepted), then writes a screenshot
 * to target/boxblocks.png and prints the stage, the board and the tray.
 */
public class Launcher {

    /**
     * Relative to the working directory; if target/ does not exist, writing throws and is rethrown
     * as IllegalStateException.
     */
    static final File SCREENSHOT = new File("target/boxblocks.png");

    public static void main(String[] args) {
        // Set before JUnit starts Robolectric, which reads it when the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Exit code 0 only when the run succeeds; each failure's trace goes to stderr.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void screenshot(Activity activity) {
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at the display size, so the layout matches the bitmap pixel for
        // pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(SCREENSHOT)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void launch() {
            final GameDriver driver = new GameDriver();
            // The tutorial hand shows as it is added, then blinks while it loops: the picture
            // is taken right after it comes, once the header's hint count has its size.
            ((ViewGroup) driver.activity.findViewById(R.id.global)).setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            // Compared on every added child; while the hand field is null, nothing
                            // matches.
                            if (child == driver.field("hand")) {
                                // Posted, so the capture runs after the add has finished on the
                                // looper.
                                parent.post(() -> screenshot(driver.activity));
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
            driver.answerSignIn(null);
            driver.acceptPrivacyIfShown();
            driver.waitForLevel();
            // Without the tutorial hand the listener never fires, so the picture is taken once the
            // level is up.
            if (driver.field("hand") == null) {
                screenshot(driver.activity);
            }
            System.out.println("Stage: " + driver.stageText());
            System.out.println("Board ('.' free, '#' blocked, 'o' filled):");
            System.out.print(driver.boardText());
            System.out.println("Tray:");
            System.out.print(driver.trayText());
            System.out.println("Tutorial hand: " + (driver.field("hand") != null));
            System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
        }
    }
}
