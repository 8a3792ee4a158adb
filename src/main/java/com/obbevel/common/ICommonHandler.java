package com.obbevel.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * What the shared library needs from the running game screen: the context it runs in (the
 * activity itself, since library code casts it to Activity) and the font used in dialogs.
 */
public interface ICommonHandler {

    /**
     * Return the activity itself and not the application context, because library code casts the
     * result to Activity.
     */
    Context getContext();

    Typeface getDialogFont();
}
