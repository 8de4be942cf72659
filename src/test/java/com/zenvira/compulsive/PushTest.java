/*
 * Covers both sides of push handling on a launched Compulsive activity. For incoming messages,
 * receiveGcm runs PushListenerService once on a GCM receive intent. The tests then check whether
 * the text reached the game as a native call or became a notification, depending on the faked
 * running-process list. For registration, the tests launch the activity, wait for the AsyncTasks
 * it queues on the serial executor, then read the push manager's state and the "compulsive" log.
 * AppSetup keeps its push manager in a static field, so every test first clears that field by
 * reflection and calls AppSetup.init again.
 */
package com.zenvira.compulsive;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;

import com.amazonaws.mobile.push.PushManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import setup.AppSetup;

/** GCM messages (PushListenerService, LocalPushReceiver) and SNS registration (PushToggleTask). */
public class PushTest extends CompulsiveTestBase {

    /**
     * The static field outlives a test, so it is cleared before AppSetup.init. Otherwise a manager
     * set by one test, such as the one in failedRegistrationChangesNothingAndIsLogged, would still
     * be there in the next.
     */
    @Before
    public void freshPushManager() throws Exception {
        setPushManager(null);
        AppSetup.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes AppSetup's private static pushManager field directly. Null clears it. A manager set
     * here before launch is the one the failure test expects the activity to use.
     */
    private static void setPushManager(PushManager manager) throws Exception {
        Field field = AppSetup.class.getDeclaredField("pushManager");
        field.setAccessible(true);
        field.set(null, manager);
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then their results. */
    private static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this latch task
        // runs only after every AsyncTask queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails instead of hanging if the queued background work takes more than ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // AsyncTask results are posted to the main looper, so idling it delivers the tasks'
        // onPostExecute before the assertions.
        idle();
    }

    private static long logged(String message) {
        // Counts exact message matches under the "compulsive" tag. The registration test relies on
        // the count to tell one registration from two across launches.
        return ShadowLog.getLogsForTag("compulsive").stream().filter(log -> log.msg.equals(message)).count();
    }

    private void runningProcess(String name, int importance) {
        // Replaces the ActivityManager's process list with one entry for this pid, with the given
        // name and importance. The tests expect the service to read that entry to decide whether
        // the game is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void receiveGcm(String key, String text) {
        // The text goes under either "default" or "message", the two keys extractMessage reads.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sns").putExtra(key, text);
        // Runs the service through a single start command and destroys it. The idle afterwards
        // lets anything it posted to the main thread run before the assertions.
        Robolectric.buildService(PushListenerService.class, intent).create().startCommand(0, 1).destroy();
        idle();
    }

    private Notification shown() {
        // Reads notification id 0, the id the tests expect the service to use. Null means nothing
        // was shown.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void gcmMessageReachesRunningGameElseNotificationOpensCompulsive() {
        launch("");
        // With the package's own process in the foreground, the text goes to the game as
        // dispatchPushNotification and no notification is posted.
        runningProcess(activity.getPackageName(), IMPORTANCE_FOREGROUND);
        receiveGcm("default", "Daily bonus");
        assertTrue(nativeCalls().contains("dispatchPushNotification Daily bonus"));
        assertEquals(null, shown());

        // Once the process is cached, the same message path posts a notification instead. It is
        // titled with the app name, and its tap intent opens Compulsive. Nothing reaches the game.
        runningProcess(activity.getPackageName(), IMPORTANCE_CACHED);
        receiveGcm("message", "Come back");
        assertEquals("Compulsive", shadowOf(shown()).getContentTitle());
        assertEquals("Come back", shadowOf(shown()).getContentText());
        assertEquals(Compulsive.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(nativeCalls().contains("dispatchPushNotification Come back"));
    }

    @Test
    public void onlyThePackageProcessCountsAsForeground() {
        launch("");
        // The process is in the foreground but named "<package>:remote", not the package itself,
        // so the app still counts as not in front and a notification is shown.
        runningProcess(activity.getPackageName() + ":remote", IMPORTANCE_FOREGROUND);
        receiveGcm("message", "Come back");
        assertEquals("Come back", shadowOf(shown()).getContentText());
    }

    @Test
    public void defaultTextFirstThenMessageThenEmpty() {
        // Worked order: an empty bundle gives "", "message" alone gives "B", and once "default" is
        // added it wins with "A" even though "message" is still present.
        Bundle data = new Bundle();
        assertEquals("", PushListenerService.extractMessage(data));
        data.putString("message", "B");
        assertEquals("B", PushListenerService.extractMessage(data));
        data.putString("default", "A");
        assertEquals("A", PushListenerService.extractMessage(data));
    }

    @Test
    public void startRegistersOnceEnablesPushAndSubscribesFirstTopic() throws Exception {
        launch("");
        // After the first launch's tasks finish, the device is registered, push is enabled and the
        // first topic is subscribed.
        awaitTasks();
        assertTrue(activity.snsManager.isRegistered());
        assertTrue(activity.snsManager.isPushEnabled());
        assertTrue(activity.snsManager.getTopics().get(0).isSubscribed());
        controller.pause().stop().destroy();
        // No @Before runs between the two launches, so the static push manager carries over. The
        // log then shows one device registration in total but a topic subscription on each launch.
        launch("");
        awaitTasks();
        assertEquals(1, logged("AWS SNS Device registered"));
        assertEquals(2, logged("AWS SNS Topic subscribed"));
    }

    @Test
    public void failedRegistrationChangesNothingAndIsLogged() throws Exception {
        // This manager, built with one topic ARN, replaces the default before launch. The test
        // expects its registration to fail, leave registered, enabled and subscribed all false,
        // and log the failure once.
        setPushManager(new PushManager(RuntimeEnvironment.getApplication(), "", new String[] {"arn:aws:sns:us-east-1:0:all"}));
        launch("");
        awaitTasks();
        assertFalse(activity.snsManager.isRegistered());
        assertFalse(activity.snsManager.isPushEnabled());
        assertFalse(activity.snsManager.getTopics().get(0).isSubscribed());
        assertEquals(1, logged("AWS SNS Failed to register for push notifications"));
    }

    @Test
    public void disablingKeepsTheSubscription() throws Exception {
        launch("");
        // Turning push off through PushToggleTask clears the enabled state but keeps the first
        // topic subscribed.
        new PushToggleTask(activity, false).execute();
        awaitTasks();
        assertFalse(activity.snsManager.isPushEnabled());
        assertTrue(activity.snsManager.getTopics().get(0).isSubscribed());
    }
}
