package com.obbevel.box.blocks.util;

import android.content.Context;

import com.obbevel.box.blocks.levels.Level;
import com.obbevel.common.saves.SavesHandler;

/**
 * The player's place in the game, kept in the saves.
 *
 * The level number is 0-based (level 1 on screen is number 0, see Level.getLevel) and it is the
 * count of normal levels completed: BoxBlocks raises the saves' "total games" by one for each
 * completed normal level (showEndLevelDialog), and the cloud and cookie progress store and restore
 * that same value as the game level. So the level number, the levels completed and
 * SavesHandler.getSavedTOTALGames() are one stored value.
 *
 * Safe to call from the background level generator: the saves are read on every call and the
 * few writes are synchronized.
 */
public class GameData {
    /**
     * volatile, because getInstance is not synchronized and the background generator must see the
     * instance set on the main thread.
     */
    private static volatile GameData instance;

    private final SavesHandler saves;

    private GameData(SavesHandler saves) {
        this.saves = saves;
    }

    /**
     * ctx (the activity) is not kept: everything GameData needs is in the saves.
     */
    public static synchronized void initInstance(SavesHandler saves, Context ctx) {
        // Replaces any earlier instance; getInstance returns null before the first call.
        instance = new GameData(saves);
    }

    public static GameData getInstance() {
        return instance;
    }

    public SavesHandler getSaves() {
        return saves;
    }

    /**
     * The 0-based number of the level being played.
     */
    public int getLevelNumber() {
        // A negative stored value reads as level 0.
        return Math.max(0, saves.getSavedTOTALGames());
    }

    /**
     * How many normal levels the player has completed; the same stored value as the level number.
     */
    public int getLevelsCompleted() {
        return getLevelNumber();
    }

    /**
     * Books a completed level: its points go to the total score. BoxBlocks has already counted
     * the level itself (total games + 1) before it calls this, so the level number is not raised
     * a second time here.
     */
    public synchronized void unlockLevel(Level level) {
        if (level == null) {
            return;
        }
        // synchronized so that two completions cannot both read the same old total, which would
        // lose one level's score.
        saves.setSavedTOTALScore(saves.getSavedTOTALScore() + level.getScore());
    }
}
