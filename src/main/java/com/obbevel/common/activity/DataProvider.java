package com.obbevel.common.activity;

import android.content.Context;

import com.obbevel.common.ICommonHandler;

/**
 * Gives library code without a context of its own the running game screen and the game's name.
 * The game registers itself once in its onCreate; a later registration replaces the earlier one.
 */
public class DataProvider {

    private static DataProvider instance;

    private final Context context;
    private final ICommonHandler commonHandler;
    private final String gameName;

    private DataProvider(Context context, ICommonHandler commonHandler, String gameName) {
        this.context = context;
        this.commonHandler = commonHandler;
        this.gameName = gameName;
    }

    /**
     * Replaces any earlier provider. Being synchronized with getInstance, a reader sees either the
     * old provider or the new one whole.
     */
    public static synchronized void initInstance(Context ctx, ICommonHandler handler, String gameName) {
        instance = new DataProvider(ctx, handler, gameName);
    }

    /**
     * The registered provider, or null before the game has registered.
     */
    public static synchronized DataProvider getInstance() {
        return instance;
    }

    public ICommonHandler getCommonHandler() {
        return commonHandler;
    }

    public String getGameName() {
        return gameName;
    }

    /**
     * The handler's context (the activity), or the registered one when the handler gives none.
     */
    public Context getContext() {
        // Prefers the handler's context so callers get the current activity. It falls back to the
        // one given at registration when the handler is null or returns null.
        Context ctx = commonHandler != null ? commonHandler.getContext() : null;
        return ctx != null ? ctx : context;
    }
}
