package com.obbevel.box.blocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts BoxBlocks under Robolectric as a phone would, plays the
 * start-up flow (sign-in screen answered "cancelled", privacy accepted), then writes a screenshot
 * to target/boxblocks.png and prints the stage, the board and the tray.
 */
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void launch() throws Exception {
            GameDriver driver = GameDriver.startToLevel();
            int w = driver.activity.getResources().getDisplayMetrics().widthPixels;
            int h = driver.activity.getResources().getDisplayMetrics().heightPixels;
            View root = driver.activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/boxblocks.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Stage: " + driver.stageText());
            System.out.println("Board ('.' free, '#' blocked, 'o' filled):");
            System.out.print(driver.boardText());
            System.out.println("Tray:");
            System.out.print(driver.trayText());
            System.out.println("Tutorial hand: " + (driver.field("hand") != null));
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }
    }
}
