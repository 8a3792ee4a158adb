/*
 * Builds a game reminder or rank notification from queued work on Android O and later. enqueueWork
 * queues an intent; onHandleWork parses its extras into the three instance fields, then either
 * posts the carried push text or, through checkWorldPosition, fetches the saved score's online
 * rank and lets processNotification pick the text, and finally calls AlarmReceiverO.setAlarm and
 * stops. The rank travels in the static foundPosition, and the last rank shown is kept through
 * SavesHandler so the next run can compare against it.
 */
package com.obbevel.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.obbevel.common.R;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.PositionRetrieveThread;
import com.obbevel.common.score.ScoreService;
import com.obbevel.common.util.AppExecutors;
import com.obbevel.common.util.CheckInternetConnectionWithoutAsyncTask;

import java.util.concurrent.CountDownLatch;

public class MyJobIntentService extends JobIntentService {

    /**
     * All work for this class is queued under this single id.
     */
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MyJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Reset and set for each work item, then read later by processNotification and
     * sendNotification, including from the rank callback.
     */
    String GAME_NAME = null;
    Class CLASS_NAME = null;
    String PUSH_TEXT = null;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        // The instance may be reused, so each work item starts from its own extras.
        GAME_NAME = null;
        CLASS_NAME = null;
        PUSH_TEXT = null;
        try {
            if (extras != null) {
                // the game extra may carry a push text after '='
                String gameParam = (String) extras.get(NotificationService.gameParam);
                // For example mygame=Come back gives the name mygame and push text Come back;
                // mygame= gives no push text because split drops trailing empty parts, and a=b=c
                // keeps only b. A missing game extra throws NullPointerException here, caught
                // below.
                if (gameParam.contains("=")) {
                    String[] params = gameParam.split("=");
                    GAME_NAME = params[0];
                    if (params.length > 1) {
                        PUSH_TEXT = params[1];
                    }
                } else {
                    GAME_NAME = gameParam;
                }
                String classParam = (String) extras.get(NotificationService.classParam);
                // An unknown class name throws ClassNotFoundException, caught below, so nothing is
                // sent.
                CLASS_NAME = Class.forName(classParam);
            }

            SavesHandler savesHandler = new SavesHandler(this, GAME_NAME);
            // Below Android O this path posts nothing; a null PUSH_TEXT means the rank has to be
            // looked up first.
            if (GAME_NAME != null && CLASS_NAME != null && savesHandler.canPushNotif() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (PUSH_TEXT == null) {
                    checkWorldPosition();
                } else {
                    processNotification();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed after the catch so the alarm is set again even when parsing or sending failed.
        AlarmReceiverO.setAlarm(false, intent, getApplicationContext());
        stopSelf();
    }

    /**
     * -1 means no rank is known. Being static, it is written by the rank callback and read by
     * processNotification, and it outlives each work item within the process.
     */
    private static int foundPosition = -1;

    private void sendNotification(String messageText, boolean isRecord) {
        // The current time cut to an int is the PendingIntent request code, so each notification
        // gets its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager)
                getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), CLASS_NAME);
        if (isRecord) {
            intent.putExtra(NotificationService.pushRecord, true);
        } else {
            intent.putExtra(NotificationService.pushSimple, true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One channel per game, e.g. the game mygame uses the channel id mygame_channel_01.
            String channelId = GAME_NAME + "_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, GAME_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            } else {
                stopForeground(true);
                stopSelf();
            }
            notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.push_icon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(false)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setContentText(messageText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();
            // The id comes from the game name, so a new notification for the same game replaces
            // the one still shown.
            mNotificationManager.notify(GAME_NAME.hashCode(), notification);
        }
    }

    /**
     * Looks up the saved score's rank online and then notifies; it sends even when offline. It
     * returns once the notification is sent, so the work does not end before it.
     */
    public void checkWorldPosition() throws InterruptedException {
        // Counted down right after processNotification in both branches; the await at the end
        // keeps onHandleWork from setting the alarm and stopping before the notification is
        // posted.
        final CountDownLatch notified = new CountDownLatch(1);
        SavesHandler savesHandler = new SavesHandler(this, GAME_NAME);
        ScoreService scoreService = new ScoreService(savesHandler.getSavedScore(), GAME_NAME, "classic");

        CheckInternetConnectionWithoutAsyncTask checkInternet = new CheckInternetConnectionWithoutAsyncTask(this, AppExecutors.getInstance());
        checkInternet.checkInternetConnection(connected -> {
            if (connected) {
                PositionRetrieveThread positionRetrieveThread = new PositionRetrieveThread(new Handler() {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        if (msg.obj != null) {
                            String positionString = "" + msg.obj;
                            try {
                                // The received value plus one is used as the rank, e.g. 0 becomes
                                // 1 and 4 becomes 5; a negative value stays as is and a
                                // non-numeric one gives -1, both leading to the plain reminder.
                                foundPosition = Integer.parseInt(positionString);
                                if (foundPosition >= 0) {
                                    foundPosition++;
                                }
                            } catch (Exception ignored) {
                                foundPosition = -1;
                            }
                        } else {
                            foundPosition = -1;
                        }
                        processNotification();
                        notified.countDown();
                    }
                }, scoreService);
                positionRetrieveThread.start();
            } else {
                // A rank found on an earlier run is not used offline.
                foundPosition = -1;
                processNotification();
                notified.countDown();
            }
        });
        notified.await();
    }

    /**
     * Push text wins when present. Otherwise a positive rank is stored and, if a positive rank was
     * stored before, the record text is formatted with the rank and any drop: saved 3 and found 7
     * give 7 (-4), saved 5 and found 2 give just 2. With no earlier rank, or no rank found, the
     * plain reminder goes out.
     */
    public void processNotification() {
        SavesHandler savesHandler = new SavesHandler(this, GAME_NAME);
        int savedPosition = savesHandler.getSavedPosition();
        if (PUSH_TEXT != null) {
            sendNotification(PUSH_TEXT, false);
        } else {
            if (foundPosition > 0) {
                String addPosition = "";
                if (foundPosition > savedPosition) {
                    addPosition = " (-" + (foundPosition - savedPosition) + ")";
                }
                // Stored before sending, so the next run compares against this rank.
                savesHandler.setSavedPosition(foundPosition);
                if (savedPosition > 0 && foundPosition > 0) {
                    sendNotification(String.format(getResources().getString(R.string.push_record_text), foundPosition + addPosition), true);
                } else {
                    sendNotification(getResources().getString(R.string.push_text), false);
                }
            } else {
                sendNotification(getResources().getString(R.string.push_text), false);
            }
        }
    }
}
