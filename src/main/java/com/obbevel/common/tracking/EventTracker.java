package com.obbevel.common.tracking;

import android.util.Log;

/**
 * Records the game's analytics events. No analytics service is configured, so every event is
 * written to the log under the tag {@link #TAG}.
 */
public class EventTracker {

    public static final String TAG = "EventTracker";

    public enum TrackerCategory {
        FEATURE
    }

    public enum TrackerAction {
        REFER,
        RATE
    }

    public enum TrackerLabel {
        ACCEPT,
        REJECT
    }

    private static EventTracker instance;

    private EventTracker() {
    }

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void trackEvent(String category, String action, String label, long value) {
        // Null names from the enum overload are logged as "null".
        Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label
                + " value=" + value);
    }

    public void trackEvent(TrackerCategory category, TrackerAction action, TrackerLabel label, long value) {
        // A null enum is passed on as a null name rather than failing.
        trackEvent(category == null ? null : category.name(),
                action == null ? null : action.name(),
                label == null ? null : label.name(), value);
    }

    /**
     * A tap on a menu item.
     */
    public void trackMenuEvent(String item) {
        // Menu taps always carry the value 0.
        trackEvent("Menu", "Tap", item, 0);
    }
}
