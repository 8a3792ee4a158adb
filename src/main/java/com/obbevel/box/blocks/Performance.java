package com.obbevel.box.blocks;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.obbevel.common.saves.SavesHandler;

/**
 * Judges once per start how strong the device is (memory class, low-RAM flag, processor count),
 * so that costly effects can be left out on weak devices.
 */
public class Performance {

    private static final String TAG = "Performance";

    private static Performance instance;

    private final boolean lowEnd;

    private Performance(Context ctx) {
        int memoryClass = 0;
        boolean lowRam = false;
        ActivityManager am = ctx == null ? null
                : (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            memoryClass = am.getMemoryClass();
            lowRam = am.isLowRamDevice();
        }
        int cores = Runtime.getRuntime().availableProcessors();
        lowEnd = lowRam || (memoryClass > 0 && memoryClass < 64) || cores < 2;
        Log.i(TAG, "memoryClass=" + memoryClass + " lowRam=" + lowRam + " cores=" + cores
                + " lowEnd=" + lowEnd);
    }

    public static synchronized void initInstance(Context ctx, SavesHandler saves) {
        // The saves are not needed to judge the device; the parameter keeps the game's call.
        instance = new Performance(ctx);
    }

    public static synchronized Performance getInstance() {
        return instance;
    }

    /**
     * True on devices too weak for costly effects.
     */
    public boolean isLowEndDevice() {
        return lowEnd;
    }
}
