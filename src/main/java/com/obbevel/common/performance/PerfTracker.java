package com.obbevel.common.performance;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures how long the player stays and how fast levels are done within one visit. No analytics
 * service is configured, so the figures are written to the log.
 */
public class PerfTracker {

    public static final String TAG = "PerfTracker";

    private static PerfTracker instance;

    /**
     * All fields are read and written only inside synchronized methods.
     */
    private int visits = 0;
    private int levelsDone = 0;
    private long visitStart = 0;
    private long lastLevelDone = 0;

    private PerfTracker() {
    }

    public static synchronized PerfTracker getInstance() {
        if (instance == null) {
            instance = new PerfTracker();
        }
        return instance;
    }

    /**
     * A new visit (the game screen was created): the level counter and timers start again.
     */
    public synchronized void registerVisit() {
        visits++;
        levelsDone = 0;
        visitStart = SystemClock.elapsedRealtime();
        lastLevelDone = visitStart;
        Log.i(TAG, "visit " + visits + " started");
    }

    /**
     * A level was completed: logs the time it took and the average over this visit.
     */
    public synchronized void registerLevelDone() {
        long now = SystemClock.elapsedRealtime();
        // A visitStart of 0 means no visit was registered. The visit then starts now, so this
        // first level is logged as taking 0 ms.
        if (visitStart == 0) {
            visitStart = now;
            lastLevelDone = now;
        }
        levelsDone++;
        long levelMs = now - lastLevelDone;
        // levelsDone is at least 1 after the increment, so there is no division by zero. For
        // example, a visit at 0 with levels done at 30000 and 50000 ms logs 20000 ms and an
        // average of 25000 ms.
        long averageMs = (now - visitStart) / levelsDone;
        lastLevelDone = now;
        Log.i(TAG, "level done: " + levelsDone + " this visit, took " + levelMs + " ms, average "
                + averageMs + " ms");
    }
}
