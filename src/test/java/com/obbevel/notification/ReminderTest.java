/*
 * Tests the reminder chain. Leaving the game schedules an alarm to AlarmReceiverO that carries the
 * game and class extras. Firing it enqueues a job, and MyJobIntentService's work looks up the
 * player's rank through ScoreService, posts a notification and schedules the next alarm. The
 * pre-API-26 path through RecordPush, AlarmReceiver and NotificationService is tested too.
 * onWorker runs the service work on its own thread while it keeps turning the main looper.
 */
package com.obbevel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.obbevel.box.blocks.BoxBlocks;
import com.obbevel.box.blocks.GameDriver;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.ScoreService;
import com.obbevel.server.GameServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps its enqueuers in a static map that outlives each test, so it is
        // cleared and the enqueue in each test creates them anew.
        Field f = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        GameServerStandIn.start();
        GameServerStandIn.clear();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void leavingTheGameSchedulesTheReminderAndFiringItNotifiesTheRank() {
        GameDriver driver = GameDriver.startToLevel();
        SavesHandler saves = new SavesHandler(app, BoxBlocks.GAME_NAME);
        // The saved score 100 against two submitted scores of 300 and 200 gives rank 3. From the
        // saved position 1 that makes the change 1 - 3 = -2, which appears in the notification
        // text.
        saves.setSavedScore(100);
        saves.setSavedPosition(1);
        assertTrue(new ScoreService(300, "boxblocks", "classic").submit("u1", "Ann"));
        assertTrue(new ScoreService(200, "boxblocks", "classic").submit("u2", "Bob"));
        // No alarm exists until the game is left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        driver.close();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiverO.class.getName(), alarmIntent.getComponent().getClassName());
        assertExtras(alarmIntent, "boxblocks");

        // The alarm fires: AlarmReceiverO enqueues the work, which runs as the system would.
        alarms.fireAlarm(alarm);
        // Idling lets AlarmReceiverO's enqueue reach the JobScheduler as job 1000.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ShadowJobScheduler) shadowOf(app.getSystemService(JobScheduler.class))).getPendingJob(1000));
        // The work is run by the test, with the same extras the alarm carried.
        runWork(alarmIntent);

        // The work ends only once the rank lookup has posted the notification.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your world rank is 3 (-2). Come back and climb higher!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("boxblocks_channel_01", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BoxBlocks.class.getName(), open.getComponent().getClassName());
        // The pushRecord flag marks the rank notification, and the new rank 3 is saved.
        assertTrue(open.getBooleanExtra(NotificationService.pushRecord, false));
        assertEquals(3, saves.getSavedPosition());
        // the next reminder, two days on, replaces the fired one
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The new alarm falls about REPEAT_DELAY_MS from now, within a minute's tolerance.
        assertEquals(AlarmReceiverO.REPEAT_DELAY_MS, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 60000);
    }

    @Test
    public void workPostsPlainOrCustomTextAndAlwaysReschedules() {
        SavesHandler saves = new SavesHandler(app, "puzzle");
        // The saved score 50 against one score of 80 gives rank 2, and with no earlier position
        // the plain text is used.
        saves.setSavedScore(50);
        assertTrue(new ScoreService(80, "puzzle", "classic").submit("u1", "Ann"));

        // No earlier rank: the plain reminder; the found rank (1-based) is kept.
        runWork(intent("puzzle"));
        Notification n = awaitNotification();
        assertEquals("New puzzles are waiting for you. Can you fill the board?", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(NotificationService.pushSimple, false));
        assertEquals(2, saves.getSavedPosition());
        assertNotNull(alarms.getNextScheduledAlarm());

        notifications.cancelAll();
        // Text after "=" in the game extra becomes the notification text.
        runWork(intent("puzzle=Your board misses you"));
        assertEquals("Your board misses you", awaitNotification().extras.getString(Notification.EXTRA_TEXT));

        // Reminders switched off: nothing posted, the chain still goes on.
        notifications.cancelAll();
        // Taking out the pending alarm means the later peek can only find one scheduled by this
        // run.
        alarms.getNextScheduledAlarm();
        saves.setPushNotif(false);
        runWork(intent("puzzle=Hidden"));
        // Idling gives any posted work its chance before the check that nothing was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void beforeApi26PathRecordPushAlarmAndNotificationService() {
        // repeat() schedules an alarm aimed at AlarmReceiver with the same extras.
        RecordPush.repeat("puzzle", BoxBlocks.class.getName(), app);
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertExtras(fired, "puzzle");
        // On API 26+ AlarmReceiver leaves the work to MyJobIntentService.
        new AlarmReceiver().onReceive(app, fired);
        assertEquals(null, shadowOf(app).getNextStartedService());

        new SavesHandler(app, "puzzle").setSavedPosition(4);
        assertTrue(new ScoreService(80, "puzzle", "classic").submit("u1", "Ann"));
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // onHandleIntent is called directly, on a worker thread.
        onWorker(() -> service.onHandleIntent(fired));
        assertEquals("Your world rank is 2. Come back and climb higher!",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Builds the extras an alarm would carry.
     */
    private static Intent intent(String game) {
        return new Intent().putExtra(NotificationService.gameParam, game)
                .putExtra(NotificationService.classParam, BoxBlocks.class.getName());
    }

    private static void assertExtras(Intent i, String game) {
        assertEquals(game, i.getStringExtra(NotificationService.gameParam));
        assertEquals(BoxBlocks.class.getName(), i.getStringExtra(NotificationService.classParam));
    }

    private void runWork(Intent intent) {
        MyJobIntentService service = Robolectric.buildService(MyJobIntentService.class).create().get();
        // Only the extras are passed on, in a new intent.
        onWorker(() -> service.onHandleWork(new Intent().putExtras(intent)));
    }

    /** Runs a service's work on a worker thread, as the system does, while the main looper turns. */
    private static void onWorker(Runnable work) {
        // Joins the worker with 20 ms waits, advancing the main looper 10 ms between them, so work
        // the worker leaves to the main thread still runs. An interrupt becomes a test failure.
        Thread worker = new Thread(work);
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                worker.join(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Notification awaitNotification() {
        // Polls up to 300 times, each advancing the looper 10 ms and sleeping 20 ms of real time,
        // so it fails after about six seconds with no notification.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            if (!all.isEmpty()) {
                return all.get(0);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no notification");
    }
}
