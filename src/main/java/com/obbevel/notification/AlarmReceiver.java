/*
 * Relays an alarm broadcast on devices below Android O: it copies the game and class name extras
 * into an intent for NotificationService, starts that service, then calls RecordPush.repeat with
 * the same values. Missing extras or a newer system do nothing here.
 */
package com.obbevel.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationService = new Intent(context, NotificationService.class);
        String game;
        String classReference;
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            game = null;
            classReference = null;
        } else {
            // These casts sit outside the try, so a non-String extra throws ClassCastException out
            // of onReceive.
            game = (String) bundle.get(NotificationService.gameParam);
            classReference = (String) bundle.get(NotificationService.classParam);
        }

        if (game != null && classReference != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Bundle bun = new Bundle();
            bun.putString(NotificationService.gameParam, game);
            bun.putString(NotificationService.classParam, classReference);
            notificationService.putExtras(bun);
            try {
                context.startService(notificationService);
                // Reached only when startService returned normally; a failure in either call is
                // swallowed.
                RecordPush.repeat(game, classReference, context);
            } catch (Exception e) {

            }
        }

    }
}
