package com.obbevel.common.share;

/**
 * Results of ShareDataHandler, delivered on the main thread.
 */
public interface ShareResultListener {

    /**
     * A shared level was fetched for the code: levelData is the level string, or null when the
     * code has no level or the server can't be reached.
     */
    void notifyLevelLoaded(Object levelData, String code);

    /** The current level was uploaded and got this numeric code. */
    void currentLevelShared(String code);
}
