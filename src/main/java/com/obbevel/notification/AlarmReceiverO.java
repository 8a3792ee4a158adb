package com.obbevel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * From API 26 on the reminder alarm lands here and the work goes to MyJobIntentService, which
 * reschedules the next alarm with setAlarm(false, ...).
 */
public class AlarmReceiverO extends BroadcastReceiver {

    /**
     * Delay of the first reminder after the player leaves the game.
     */
    public static final long FIRST_DELAY_MS = AlarmManager.INTERVAL_DAY;
    /**
     * Delay between the following reminders.
     */
    public static final long REPEAT_DELAY_MS = 2 * AlarmManager.INTERVAL_DAY;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without extras is dropped: no work is enqueued, so no next alarm is set
        // either.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Intent work = new Intent();
            // Only the extras travel to the job, not the broadcast's component or action.
            work.putExtras(extras);
            MyJobIntentService.enqueueWork(context, work);
        }
    }

    public static void setAlarm(boolean first, Intent intent, Context ctx) {
        Intent alarmIntent = new Intent(ctx, AlarmReceiverO.class);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            alarmIntent.putExtras(extras);
        }
        // One alarm per game: a new call replaces the pending one.
        String game = alarmIntent.getStringExtra(NotificationService.gameParam);
        // A null game uses slot 0. Games whose names have equal hashes share one slot and replace
        // each other's alarm.
        int requestCode = game == null ? 0 : game.hashCode();
        // FLAG_UPDATE_CURRENT swaps in the new extras on a matching pending intent; FLAG_IMMUTABLE
        // is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long delay = first ? FIRST_DELAY_MS : REPEAT_DELAY_MS;
            // RTC_WAKEUP wakes the device; set() is inexact from API 19. Example: first call fires
            // about 24 h later, each repeat about 48 h later.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }
    }
}
