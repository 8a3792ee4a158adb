package com.obbevel.common.vibro;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.saves.SavesHandler;

/**
 * A short buzz of the platform vibrator, when the vibration setting is on.
 */
public class VibroManager {
    private static final String TAG = "VibroManager";
    private static final long DURATION_MS = 40;

    private static VibroManager instance;

    private Vibrator vibrator;
    private SavesHandler saves;

    private VibroManager() {
    }

    public static synchronized VibroManager getInstance() {
        if (instance == null) {
            instance = new VibroManager();
        }
        return instance;
    }

    /**
     * May be called again; each call replaces the vibrator and the saves, read under the same lock
     * as vibrate.
     */
    public synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        saves = new SavesHandler(app, DataProvider.getInstance().getGameName());
    }

    @SuppressWarnings("deprecation")
    public synchronized void vibrate() {
        // Silent no-op before init, without vibrator hardware, or when the vibration setting is
        // off.
        if (vibrator == null || saves == null || !saves.isVibro() || !vibrator.hasVibrator()) {
            return;
        }
        try {
            // VibrationEffect exists from API 26; older devices use the deprecated long overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(DURATION_MS);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibration failed", e);
        }
    }
}
