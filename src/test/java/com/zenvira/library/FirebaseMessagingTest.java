/*
 * Drives FirebaseDefaultNotificationReceiver under Robolectric with hand-built FCM intents and
 * checks what it posts through the shadowed NotificationManager. Each test launches the game first
 * so an activity and its notification service exist. message() turns key/value pairs into intent
 * extras, receive() runs one full service lifecycle for each intent, and the assertions read back
 * notification id 1, the intent it opens, the resolved launch component and the log.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvira.compulsive.Compulsive;
import com.zenvira.compulsive.CompulsiveTestBase;
import com.zenvira.library.platform.FirebaseDefaultNotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** FCM messages through FirebaseDefaultNotificationReceiver. */
public class FirebaseMessagingTest extends CompulsiveTestBase {

    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        launch("");
        // The shadow comes from the launched activity's NotificationManager, so launch must run
        // before it.
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void receive(Intent intent) {
        // Each intent gets a fresh service that is created, given the intent with start id 1 and
        // destroyed, so no service state carries over between messages.
        Robolectric.buildService(FirebaseDefaultNotificationReceiver.class, intent).create().startCommand(0, 1).destroy();
    }

    private static Intent message(String... entries) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "fcm");
        // Entries are read as key/value pairs, so an odd count makes entries[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 2) {
            intent.putExtra(entries[i], entries[i + 1]);
        }
        return intent;
    }

    @Test
    public void notificationOpensLaunchActivityWithData() {
        receive(message("gcm.notification.title", "New level", "gcm.notification.body", "Level 5 is open", "level", "5"));
        Notification shown = notifications.getNotification(1);
        assertEquals("New level", shadowOf(shown).getContentTitle());
        assertEquals("Level 5 is open", shadowOf(shown).getContentText());
        // The tap target's saved intent carries the data extra and also the title under "title",
        // beside the component.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Compulsive.class.getName(), opens.getComponent().getClassName());
        assertEquals("5", opens.getStringExtra("level"));
        assertEquals("New level", opens.getStringExtra("title"));
    }

    @Test
    public void bodyIsNeededTitleIsNot() {
        receive(message("gcm.notification.title", "No body"));
        // A title-only message and a data-only message both post nothing, so the count stays zero.
        receive(message("level", "5"));
        assertEquals(0, notifications.size());
        receive(message("gcm.notification.body", "Only a body"));
        // A body alone is enough, and the title then shows as the empty string.
        assertEquals("", shadowOf(notifications.getNotification(1)).getContentTitle());
    }

    @Test
    public void launchActivityNamedInResourcesIsCompulsive() {
        assertEquals(Compulsive.class.getName(),
                FirebaseDefaultNotificationReceiver.buildComponentIntent(activity).getComponent().getClassName());
    }

    @Test
    public void newTokenIsLogged() {
        receive(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        // Only the log message is checked, not the token value.
        assertTrue(ShadowLog.getLogsForTag("FirebaseDefaultNotificationReceiver").stream().anyMatch(log -> log.msg.equals("Refreshed token")));
    }
}
