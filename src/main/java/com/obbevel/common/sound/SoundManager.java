/*
 * Keeps one process-wide SoundPool and the sample ids it returned, stored by position so that
 * effect number N lives in slot N-1. init must run before playSound: until then the pool is null
 * and playSound returns without playing. Every call of init loads all samples again into a new
 * pool. Both methods synchronize on the single instance, so a re-init cannot interleave with a
 * playback.
 */
package com.obbevel.common.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.saves.SavesHandler;

/**
 * Short effects from the raw resources sound1..sound4, played through a SoundPool when the sound
 * setting is on.
 */
public class SoundManager {
    private static final String TAG = "SoundManager";
    private static final int[] SOUNDS = {R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4};

    private static SoundManager instance;

    private SoundPool soundPool;
    /**
     * A 0 entry marks a sample whose load threw; playSound refuses to play such a slot.
     */
    private final int[] soundIds = new int[SOUNDS.length];
    private SavesHandler saves;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Loads the sounds; a second call (a new activity) replaces the pool.
     */
    public synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        saves = new SavesHandler(app, DataProvider.getInstance().getGameName());
        // Ids from the old pool are useless in the new one, which is why every slot is loaded
        // again below.
        if (soundPool != null) {
            soundPool.release();
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most four effects sound at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        for (int i = 0; i < SOUNDS.length; i++) {
            try {
                // SoundPool loads asynchronously, so the id comes back before the sample is ready
                // to play.
                soundIds[i] = soundPool.load(app, SOUNDS[i], 1);
            } catch (Exception e) {
                Log.w(TAG, "cannot load sound" + (i + 1), e);
                soundIds[i] = 0;
            }
        }
    }

    /**
     * Plays sound number 1..4 (raw resource soundN) unless sounds are switched off.
     */
    public synchronized void playSound(int sound) {
        if (soundPool == null || saves == null || !saves.isSound()) {
            return;
        }
        // Sound 4 maps to soundIds[3]; 0 or 5 is rejected and logged.
        if (sound < 1 || sound > SOUNDS.length || soundIds[sound - 1] == 0) {
            Log.w(TAG, "no sound " + sound);
            return;
        }
        // Full volume on both channels, priority 1, loop 0 (play once), normal rate.
        soundPool.play(soundIds[sound - 1], 1f, 1f, 1, 0, 1f);
    }
}
