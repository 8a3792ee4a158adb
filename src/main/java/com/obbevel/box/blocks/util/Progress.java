package com.obbevel.box.blocks.util;

import java.io.Serializable;

/**
 * The player's progress as kept in the cloud store and in the instant-app cookie: level number,
 * the stored current level (LevelsBuilder string), total score, hints and the no-ads flag.
 */
public class Progress implements Serializable {
    /**
     * Fixed so that serialized data stays readable after compatible changes to the class. Change
     * it only when old data must be rejected.
     */
    private static final long serialVersionUID = 1L;

    private int gameLevel;
    /**
     * The stored current level string. It stays null when the cloud store does not fill it in.
     */
    private String level;
    private int gameScore;
    private int numberOfHints;
    private boolean noAds;

    /** For the cloud store, which fills the fields through the setters. */
    public Progress() {
    }

    /**
     * gameLevel is the 0-based level number, the same stored value GameData reads as levels
     * completed.
     */
    public Progress(int gameLevel, String level, int gameScore, int numberOfHints, boolean noAds) {
        this.gameLevel = gameLevel;
        this.level = level;
        this.gameScore = gameScore;
        this.numberOfHints = numberOfHints;
        this.noAds = noAds;
    }

    public int getGameLevel() {
        return gameLevel;
    }

    public void setGameLevel(int gameLevel) {
        this.gameLevel = gameLevel;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public int getGameScore() {
        return gameScore;
    }

    public void setGameScore(int gameScore) {
        this.gameScore = gameScore;
    }

    public int getNumberOfHints() {
        return numberOfHints;
    }

    public void setNumberOfHints(int numberOfHints) {
        this.numberOfHints = numberOfHints;
    }

    public boolean isNoAds() {
        return noAds;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }
}
