package com.obbevel.box.blocks.util;

import android.util.DisplayMetrics;

/**
 * Screen-derived sizes for the game layout. The reserved height is the part of the screen that is
 * not for the board (ad area and header strip).
 */
public class SizeUtil {
    private static SizeUtil instance;

    private final int width;
    private final int height;
    private final int reservedHeight;

    private SizeUtil(DisplayMetrics dm, int reservedHeight) {
        this.width = dm.widthPixels;
        this.height = dm.heightPixels;
        // A negative reserve counts as none.
        this.reservedHeight = Math.max(0, reservedHeight);
    }

    public static synchronized void initInstance(DisplayMetrics dm, int reservedHeight) {
        instance = new SizeUtil(dm, reservedHeight);
    }

    public static synchronized SizeUtil getInstance() {
        return instance;
    }

    /**
     * Horizontal padding that keeps the square board inside the height left under a header of
     * topShift pixels: half of what the screen width exceeds that height by, or 0.
     */
    public int getBoardPaddingX(int topShift) {
        // Example: width 1080, height 1600, reserved 300 and topShift 300 leave 1000 px, so the
        // padding is (1080 - 1000) / 2 = 40 px on each side.
        int available = height - reservedHeight - Math.max(0, topShift);
        if (available <= 0) {
            // With no height left, half the width on each side leaves the board no width.
            return width / 2;
        }
        return Math.max(0, (width - available) / 2);
    }

    /**
     * Width of a header button: square, as tall as the header row (2/18 of the width) less its
     * top and bottom padding (1/64 of the width each).
     */
    public int getHeaderButWidthOnLevel() {
        return getHeaderButHeightOnLevel();
    }

    public int getHeaderButHeightOnLevel() {
        // Example: width 1080 gives 1080 * 2 / 18 = 120, less 2 * (1080 / 64 = 16) = 32, so 88 px.
        // The result is never below 1.
        return Math.max(1, width * 2 / 18 - 2 * (width / 64));
    }
}
