/*
 * Follows local notifications end to end under Robolectric. addNotification schedules an alarm,
 * firing that alarm's pending intent delivers the broadcast that posts a notification, and
 * removeNotifications cancels both. Before each test the alarm and notification shadows are
 * fetched and every MediaPlayer created is recorded, so tests can count the sounds started.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zenvira.compulsive.Compulsive;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** The game's local notifications: addNotification/removeNotifications, then NotificationReceiver. */
public class LocalNotificationsTest extends CompulsiveTestBase {

    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startGame() {
        start("", "");
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every source reports a 50 ms duration and no preparation delay, so a named sound loads
        // and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void fireAlarm() throws Exception {
        // Removes the earliest alarm from the schedule and sends its intent, as if its time had
        // come.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void alarmPostsNotificationThatOpensCompulsive() throws Exception {
        // Delays are in seconds: 30 puts the first alarm about 30000 ms ahead, checked to within a
        // second.
        CoreActivity.addNotification("Old news", "", 30);
        CoreActivity.addNotification("Your lives are full", "", 90);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(ShadowSystem.currentTimeMillis() + 30000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        fireAlarm();
        fireAlarm();
        assertEquals(2, notifications.size());
        // Index 1 is the later alarm's notification, so both posts were kept.
        Notification shown = notifications.getAllNotifications().get(1);
        assertEquals("Compulsive", shadowOf(shown).getContentTitle());
        assertEquals("Old news", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
        assertEquals("Your lives are full", shadowOf(shown).getContentText());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Compulsive.class.getName(), opens.getComponent().getClassName());
        // An empty sound name creates no player.
        assertTrue(players.isEmpty());
    }

    @Test
    public void namedSoundPlaysFromAssetsAndMissingOneStillPosts() throws Exception {
        // A path under assets is loaded and started; a missing one creates no player, yet its
        // notification is still posted.
        CoreActivity.addNotification("Ding", "sounds/notification.wav", 1);
        fireAlarm();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        CoreActivity.addNotification("Silent", "sounds/none.wav", 1);
        fireAlarm();
        assertEquals(2, notifications.size());
        assertEquals(1, players.size());
    }

    @Test
    public void removeNotificationsCancelsAlarmAndShownOnes() throws Exception {
        CoreActivity.addNotification("Shown", "", 1);
        fireAlarm();
        CoreActivity.addNotification("Pending", "", 60);
        CoreActivity.addNotification("Later", "", 90);
        // The game opened again in a new process, whose IDs start over
        ReflectionHelpers.setStaticField(CoreActivity.class, "notificationID", 1);
        // With the counter back at 1, removal must still cancel the earlier pending alarms and the
        // one already shown.
        CoreActivity.removeNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void messageAndAppNameAreBothNeeded() {
        // The action is the package name plus ".NOTIFICATION"; of three broadcasts, only the one
        // carrying both extras posts.
        Intent intent = new Intent(activity.getPackageName() + ".NOTIFICATION");
        activity.sendBroadcast(new Intent(intent).putExtra("appName", "Compulsive"));
        activity.sendBroadcast(new Intent(intent).putExtra("message", "Hello"));
        activity.sendBroadcast(new Intent(intent).putExtra("message", "Hello").putExtra("appName", "Compulsive"));
        idle();
        assertEquals(1, notifications.size());
    }
}
