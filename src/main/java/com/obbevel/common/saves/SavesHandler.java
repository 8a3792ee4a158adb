/*
 * Keeps one game's saved data in its own SharedPreferences file and offers typed getters and
 * setters for settings, one-time flags, scores, hints and counters. Every setter goes through
 * setBooleanParam, setIntParam or setStringParam, which each open a fresh editor and apply a
 * single change. The constructor also records an application context in a static field shared by
 * all instances, so getAppContext answers null until the first SavesHandler has been built. The
 * counters and the user id are read and rewritten under the instance lock, so two instances on the
 * same file do not exclude each other.
 */
package com.obbevel.common.saves;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The player's stored data (progress, score, hints, settings) in the SharedPreferences file
 * "obbevel_" + game name. Every write is applied at once to the in-memory copy and saved to disk
 * in the background.
 */
public class SavesHandler {
    /**
     * The game name is appended, so two SavesHandlers built with the same game name read and write
     * the same file.
     */
    private static final String PREFS_PREFIX = "obbevel_";

    /**
     * These strings are the names the values are stored under. Renaming one leaves the old value
     * under the old name and makes the getter answer its default.
     */
    private static final String KEY_MUSIC = "music";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_VIBRO = "vibro";
    private static final String KEY_SHOW_HINT = "showHint";
    private static final String KEY_BONUS_OPEN3 = "bonusOpen3";
    private static final String KEY_BONUS_OPEN4 = "bonusOpen4";
    private static final String KEY_SCORE = "score";
    private static final String KEY_TOTAL_SCORE = "totalScore";
    private static final String KEY_GLOBAL_TOTAL_SCORE = "globalTotalScore";
    private static final String KEY_TOTAL_GAMES = "totalGames";
    private static final String KEY_HINTS = "hints";
    private static final String KEY_PLAY_PASS = "playPass";
    private static final String KEY_AD_REMOVED = "adRemoved";
    private static final String KEY_NAME_FOR_SCORE = "nameForScore";
    private static final String KEY_ADDON = "addon";
    /**
     * ScoreDialog reads this key through getStringParam with the literal "scoreTab", so the two
     * spellings must stay equal.
     */
    private static final String KEY_SCORE_TAB = "scoreTab";
    private static final String KEY_GAMES_NUM = "gamesnum";
    private static final String KEY_RATE_GAMES_NUM = "gameratenum";
    private static final String KEY_SESSIONS = "sessions";
    private static final String KEY_PUSH_NOTIF = "pushNotif";
    private static final String KEY_POSITION = "position";
    private static final String KEY_USER_ID = "userId";

    /** Hints a new player starts with. */
    private static final int DEFAULT_HINTS = 3;

    /**
     * Static and overwritten by every constructor, so it holds the context of the most recently
     * built instance.
     */
    private static Context appContext;

    private final SharedPreferences prefs;

    public SavesHandler(Context ctx, String gameName) {
        // Storing the application context rather than the passed Activity keeps the static field
        // from holding on to a screen. The original ctx is used only when getApplicationContext
        // answers null.
        Context app = ctx.getApplicationContext();
        // Locks the class object, the same lock the static synchronized getAppContext takes, so a
        // reader sees the latest assignment.
        synchronized (SavesHandler.class) {
            appContext = app != null ? app : ctx;
        }
        // Android hands out one shared SharedPreferences object per file name within a process, so
        // all instances for one game see each other's writes at once.
        prefs = ctx.getSharedPreferences(PREFS_PREFIX + gameName, Context.MODE_PRIVATE);
    }

    /**
     * The application context of the last SavesHandler built, for code that has no Context.
     */
    public static synchronized Context getAppContext() {
        return appContext;
    }

    // ---- generic values ----

    public boolean getBooleanParam(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setBooleanParam(String key, boolean value) {
        // apply updates the in-memory values before returning and writes to disk later. Because
        // each call uses its own editor, two consecutive setter calls are not saved as one unit.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getIntParam(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void setIntParam(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getStringParam(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * A null value removes the key, so a later read answers its default.
     */
    public void setStringParam(String key, String value) {
        if (value == null) {
            // A null is removed rather than stored, so getStringParam then falls back to the
            // caller's default.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    // ---- settings ----

    public boolean isMusic() {
        // Music, sound, vibration, hints and push notifications all default to on until a value is
        // stored.
        return prefs.getBoolean(KEY_MUSIC, true);
    }

    public void setMusic(boolean on) {
        setBooleanParam(KEY_MUSIC, on);
    }

    public boolean isSound() {
        return prefs.getBoolean(KEY_SOUND, true);
    }

    public void setSound(boolean on) {
        setBooleanParam(KEY_SOUND, on);
    }

    public boolean isVibro() {
        return prefs.getBoolean(KEY_VIBRO, true);
    }

    public void setVibro(boolean on) {
        setBooleanParam(KEY_VIBRO, on);
    }

    public boolean isShowHint() {
        return prefs.getBoolean(KEY_SHOW_HINT, true);
    }

    public void setShowHint(boolean b) {
        setBooleanParam(KEY_SHOW_HINT, b);
    }

    public boolean canShowHint() {
        return isShowHint();
    }

    public boolean canPushNotif() {
        return prefs.getBoolean(KEY_PUSH_NOTIF, true);
    }

    public void setPushNotif(boolean on) {
        setBooleanParam(KEY_PUSH_NOTIF, on);
    }

    // ---- one-time flags ----

    public boolean isBonusOpen3() {
        // Both bonus flags start false and stay false until a setter stores true.
        return prefs.getBoolean(KEY_BONUS_OPEN3, false);
    }

    public void setBonusOpen3(boolean open) {
        setBooleanParam(KEY_BONUS_OPEN3, open);
    }

    public boolean isBonusOpen4() {
        return prefs.getBoolean(KEY_BONUS_OPEN4, false);
    }

    public void setBonusOpen4(boolean open) {
        setBooleanParam(KEY_BONUS_OPEN4, open);
    }

    // ---- scores and progress ----

    public int getSavedScore() {
        return prefs.getInt(KEY_SCORE, 0);
    }

    public void setSavedScore(int score) {
        setIntParam(KEY_SCORE, score);
    }

    public int getSavedTOTALScore() {
        return prefs.getInt(KEY_TOTAL_SCORE, 0);
    }

    public void setSavedTOTALScore(int score) {
        setIntParam(KEY_TOTAL_SCORE, score);
    }

    /**
     * The total score last submitted to the score server; -1 when the local total has changed
     * since.
     */
    public int getGlobalSavedTOTALScore() {
        // With nothing stored the answer is -1, which no total score of zero or more equals.
        return prefs.getInt(KEY_GLOBAL_TOTAL_SCORE, -1);
    }

    public void setGlobalSavedTOTALScore(int score) {
        setIntParam(KEY_GLOBAL_TOTAL_SCORE, score);
    }

    /**
     * Completed levels, which is also the (0-based) number of the level being played.
     */
    public int getSavedTOTALGames() {
        return prefs.getInt(KEY_TOTAL_GAMES, 0);
    }

    public void setSavedTOTALGames(int games) {
        setIntParam(KEY_TOTAL_GAMES, games);
    }

    public int getNumberOfHints() {
        // A player with no stored value gets DEFAULT_HINTS, which is 3.
        return prefs.getInt(KEY_HINTS, DEFAULT_HINTS);
    }

    public void setNumberOfHints(int hints) {
        // Negative counts are stored as zero, so setNumberOfHints(-2) leaves 0.
        setIntParam(KEY_HINTS, Math.max(0, hints));
    }

    public boolean isPlayPassUser() {
        return prefs.getBoolean(KEY_PLAY_PASS, false);
    }

    public boolean isAdRemoved() {
        return prefs.getBoolean(KEY_AD_REMOVED, false);
    }

    public void setAdRemoved(boolean removed) {
        setBooleanParam(KEY_AD_REMOVED, removed);
    }

    public String getSavedNameForScore() {
        // The empty default is also what ScoreDialog compares list names against when highlighting
        // the player's row.
        return prefs.getString(KEY_NAME_FOR_SCORE, "");
    }

    public void setSavedNameForScore(String name) {
        setStringParam(KEY_NAME_FOR_SCORE, name);
    }

    public String getSavedAddon() {
        return prefs.getString(KEY_ADDON, "");
    }

    public void setScoreTab(String tab) {
        // Passing null removes the tab, and ScoreDialog then reads its default "total", which maps
        // to the classic mode.
        setStringParam(KEY_SCORE_TAB, tab);
    }

    /**
     * Last world rank found for the player's score; 0 when none was stored.
     */
    public int getSavedPosition() {
        return prefs.getInt(KEY_POSITION, 0);
    }

    public void setSavedPosition(int position) {
        setIntParam(KEY_POSITION, position);
    }

    // ---- counters ----

    public synchronized void increaseGamesNum() {
        // The read and the write happen under this instance's lock, so two threads using the same
        // instance cannot both turn 4 into 5.
        setIntParam(KEY_GAMES_NUM, getGamesNum() + 1);
    }

    public int getGamesNum() {
        return prefs.getInt(KEY_GAMES_NUM, 0);
    }

    /**
     * How often the rate dialog was shown (RateShareNoAdsHandler raises "gameratenum").
     */
    public int getRateGamesNum() {
        return prefs.getInt(KEY_RATE_GAMES_NUM, 0);
    }

    public int getSessionsCount() {
        return prefs.getInt(KEY_SESSIONS, 0);
    }

    public synchronized void increaseSessionsCount() {
        // This is the same locked read-then-write as increaseGamesNum, so a stored 7 becomes 8.
        setIntParam(KEY_SESSIONS, getSessionsCount() + 1);
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public synchronized String getUserId() {
        // The null default is what detects that no id has been stored yet.
        String id = prefs.getString(KEY_USER_ID, null);
        // The method is synchronized, so two first calls on one instance cannot each create and
        // store a different id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            setStringParam(KEY_USER_ID, id);
        }
        return id;
    }
}
