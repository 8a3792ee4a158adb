package com.obbevel.common.tracking;

import com.obbevel.common.saves.SavesHandler;

/**
 * Funnel events around the first steps of a player: the first start of the game and the start of
 * the tutorial.
 */
public class TrackingHelper {

    /** Saves key marking that the first start was already reported. */
    static final String FIRST_START_KEY = "tracking.firstStart";

    private TrackingHelper() {
    }

    /**
     * Reports the first start of the game once per installation; later calls report nothing.
     */
    public static void firstStartGame(SavesHandler saves) {
        if (saves == null || saves.getBooleanParam(FIRST_START_KEY, false)) {
            return;
        }
        // The flag is set before reporting, so a repeated call cannot report the first start
        // twice.
        saves.setBooleanParam(FIRST_START_KEY, true);
        // The value is the session count at the moment of the first report.
        EventTracker.getInstance().trackEvent("Funnel", "FirstStart", "sessions", saves.getSessionsCount());
    }

    /**
     * Reports that the tutorial (or the help shown instead) was started, with the number of games
     * played so far.
     */
    public static void startTutorial(SavesHandler saves) {
        // Unlike firstStartGame, this reports on every call; without saves it reports 0 games.
        long games = saves == null ? 0 : saves.getGamesNum();
        EventTracker.getInstance().trackEvent("Funnel", "StartTutorial", "games", games);
    }
}
