package com.obbevel.box.blocks;

import android.content.Context;

import com.obbevel.common.saves.SavesHandler;

/**
 * The game's performance profile, set up once per start.
 */
public class Performance {

    private static Performance instance;

    public static synchronized void initInstance(Context ctx, SavesHandler saves) {
        // Nothing reads the device or the saves yet; the parameters keep the game's call.
        instance = new Performance();
    }

    /**
     * Returns null until initInstance has run; each initInstance call replaces the instance.
     */
    public static synchronized Performance getInstance() {
        return instance;
    }
}
