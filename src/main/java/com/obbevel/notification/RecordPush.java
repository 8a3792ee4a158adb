package com.obbevel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Before API 26 schedules the next reminder: an inexact alarm that wakes AlarmReceiver, which
 * starts NotificationService and calls repeat again.
 */
public class RecordPush {

    /**
     * One day between two reminders.
     */
    public static final long REPEAT_DELAY_MS = AlarmManager.INTERVAL_DAY;

    /**
     * Game and class reference are stored as given, null included.
     */
    public static void repeat(String game, String classReference, Context ctx) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra(NotificationService.gameParam, game);
        intent.putExtra(NotificationService.classParam, classReference);
        // One alarm per game: a new call replaces the pending one.
        int requestCode = game == null ? 0 : game.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Inexact and one-shot: about 24 h from now; nothing repeats unless repeat is called
            // again.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPEAT_DELAY_MS, pendingIntent);
        }
    }
}
