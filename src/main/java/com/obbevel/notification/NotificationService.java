/*
 * Produces the same reminder and rank notifications as MyJobIntentService through an
 * IntentService; AlarmReceiver starts it only below Android O. onHandleIntent parses the extras
 * into the three instance fields and either posts the carried push text or runs
 * checkWorldPosition, whose callback stores the rank in the static foundPosition for
 * processNotification. Unlike the job version it has no SDK gate, creates no channel and does not
 * set the alarm again.
 */
package com.obbevel.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.obbevel.common.R;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.PositionRetrieveThread;
import com.obbevel.common.score.ScoreService;
import com.obbevel.common.util.AppExecutors;
import com.obbevel.common.util.CheckInternetConnectionWithoutAsyncTask;

import java.util.concurrent.CountDownLatch;

public class NotificationService extends IntentService {

    /**
     * The game value is either a bare name or name=text, where the text after = becomes the push
     * message.
     */
    public static final String gameParam = "gamename";
    public static final String pushParam = "pushtext";
    public static final String classParam = "classname";
    /**
     * Boolean extras put on the intent that opens CLASS_NAME, marking a rank message or a plain
     * reminder.
     */
    public static final String pushRecord = "PushRecord";
    public static final String pushSimple = "PushSimple";

    Notification notification;
    String GAME_NAME = null;
    Class CLASS_NAME = null;
    String PUSH_TEXT = null;

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public NotificationService() {
        super("NotificationService");
    }

    public NotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The service may handle several intents, so each starts from its own extras.
        GAME_NAME = null;
        CLASS_NAME = null;
        PUSH_TEXT = null;
        // ClassNotFoundException
        try {
            if (extras != null) {
                // the game extra may carry a push text after '='
                String gameParam = (String)extras.get(NotificationService.gameParam);
                // For instance game=Hi gives the name game and the text Hi; game= leaves the text
                // null since split drops trailing empty parts, which sends it down the rank path.
                // A missing game extra throws NullPointerException, caught below.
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
                // ClassNotFoundException for an unknown name lands in the catch and nothing is
                // posted.
                CLASS_NAME = Class.forName(classParam);
            }

            SavesHandler savesHandler = new SavesHandler(this, GAME_NAME);
            // canPushNotif must allow it; otherwise the intent ends without a notification.
            if (GAME_NAME != null && CLASS_NAME != null && savesHandler.canPushNotif()) {
                if (PUSH_TEXT == null) {
                    checkWorldPosition();
                } else {
                    processNotification();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and shared with the asynchronous callback.
     */
    private static int foundPosition = -1;

    private void sendNotification(String messageText, boolean isRecord) {
        // Truncated time as request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // does not rewrite an earlier notification's intent.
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
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.push_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(false)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                .setContentText(messageText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Keyed by the game name's hash, so a new notification replaces the game's previous one.
        mNotificationManager.notify(GAME_NAME.hashCode(), mBuilder.build());
    }

    /**
     * Rank lookup runs asynchronously; a reminder is sent whether the device is online or not.
     * It returns once the reminder is sent, so the next intent waits for it.
     */
    public void checkWorldPosition() throws InterruptedException {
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
                                // Non-negative values are shifted up by one, e.g. a received 0
                                // gives rank 1; parsing errors give -1.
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
                // Cleared so a rank from an earlier intent is not reported while offline.
                foundPosition = -1;
                processNotification();
                notified.countDown();
            }
        });
        notified.await();
    }

    /**
     * Push text, if any, is posted as is. Otherwise a positive rank is saved; with a positive
     * earlier rank the record text gets the rank plus any drop, e.g. saved 10 and found 12 give 12
     * (-2), while no earlier rank or no rank found sends the plain reminder.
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
                savesHandler.setSavedPosition(foundPosition);
                // foundPosition is already positive here, so only savedPosition decides between
                // the two texts.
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
