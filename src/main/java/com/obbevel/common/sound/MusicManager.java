package com.obbevel.common.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.saves.SavesHandler;

/**
 * Background music: one looping MediaPlayer, started only when the music setting is on. Player
 * failures are logged and the game goes on without music.
 */
public class MusicManager {
    private static final String TAG = "MusicManager";

    private static MusicManager instance;

    private Context ctx;
    private SavesHandler saves;
    private MediaPlayer player;
    private int playingRes = 0;

    private MusicManager() {
    }

    /**
     * Lazy singleton; synchronized so two threads cannot each create their own instance.
     */
    public static synchronized MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Keeps the context and the saves; musicRes is the track the game plays with {@link #play}.
     */
    public synchronized void init(Context ctx, int musicRes) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        saves = new SavesHandler(this.ctx, DataProvider.getInstance().getGameName());
    }

    /**
     * Starts the track looping, unless music is off or it is already playing.
     */
    public synchronized void play(int musicRes) {
        // Does nothing before init or while music is off, and leaves any playing track running.
        if (ctx == null || saves == null || !saves.isMusic()) {
            return;
        }
        try {
            // The same track is already playing, so it carries on without restarting.
            if (player != null && playingRes == musicRes && player.isPlaying()) {
                return;
            }
            // Releases the previous player first; this also resets playingRes to 0 until the new
            // player starts.
            stop();
            player = MediaPlayer.create(ctx, musicRes);
            // MediaPlayer.create returns null when the resource cannot be opened.
            if (player == null) {
                Log.w(TAG, "cannot create a player for music " + musicRes);
                return;
            }
            playingRes = musicRes;
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "music failed", e);
            // Drops the failed player so the next play call starts from scratch.
            releasePlayer();
        }
    }

    public synchronized void stop() {
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "music stop failed", e);
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                Log.w(TAG, "music release failed", e);
            }
        }
        // Cleared even when release threw, so a broken player is never reused.
        player = null;
        playingRes = 0;
    }
}
