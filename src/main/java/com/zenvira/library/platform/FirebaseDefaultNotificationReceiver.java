/*
 * Receives Firebase Cloud Messaging pushes and turns those carrying a notification payload into a
 * local system notification. onMessageReceived copies the title, body, sound and every data entry
 * into a Bundle, then passes the title and body to showNotification. showNotification builds its
 * tap intent through getLaunchIntent, which prefers the package manager's launch intent and
 * otherwise falls back to buildComponentIntent's resource-named activity. The Bundle travels as
 * intent extras, so the opened activity can read the push data.
 */
package com.zenvira.library.platform;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.AppLogger;
import com.zenvira.library.DrawableRes;
import com.zenvira.library.PendingIntents;
import com.zenvira.library.StringRes;

import java.util.Map;

public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {

    private static final String TAG = "FirebaseDefaultNotificationReceiver";

    /**
     * Builds the component intent first so that every early exit (null context, no PackageManager,
     * no launcher entry) still returns a usable Intent.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent base = buildComponentIntent(context);
        if (context == null) {
            return base;
        }

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return base;
        }
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return base;
        }
        return launchIntent;
    }

    // Builds an intent targeting the activity named by a string resource, relative to the app package.
    public static Intent buildComponentIntent(Context context) {
        Intent intent = new Intent();
        if (context == null) {
            return intent;
        }

        String packageName = context.getPackageName();
        String activityName = context.getString(StringRes.LAUNCH_ACTIVITY);
        if (activityName == null || activityName.length() == 0) {
            return intent;
        }

        // Spaces are stripped and the name is appended to the package, e.g. package
        // com.example.app with resource "Main Activity" gives com.example.app.MainActivity.
        String clean = activityName.replace(" ", "").trim();
        String className = packageName + "." + clean;
        intent.setComponent(new ComponentName(packageName, className));
        return intent;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }

        AppLogger.log(TAG, "Received message from: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Data-only messages, which have no notification part, are logged above but produce no
        // notification.
        if (notification != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", notification.getTitle());
            bundle.putString("body", notification.getBody());
            bundle.putString("sound", notification.getSound());
            // Data entries are copied after title, body and sound, so a data key with one of those
            // names overwrites it.
            if (data != null) {
                for (String key : data.keySet()) {
                    bundle.putString(key, data.get(key));
                }
            }
            showNotification(notification.getTitle(), notification.getBody(), bundle);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppLogger.log(TAG, "Refreshed token");
    }

    public final void showNotification(String title, String message, Bundle extras) {
        // A missing or empty body suppresses the notification entirely, while a null title is
        // shown as empty text.
        if (message == null || message.length() == 0) {
            return;
        }

        Intent intent = getLaunchIntent(this);
        // NEW_TASK lets a service start an activity, and CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance of the target instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }

        // The fixed request code with FLAG_UPDATE_CURRENT makes each push update the same
        // PendingIntent's extras rather than create a separate one.
        PendingIntent pendingIntent = PendingIntents.getActivity(this, 1 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String contentTitle = title;
        if (contentTitle == null) {
            contentTitle = "";
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(DrawableRes.SMALL_ICON)
                .setContentTitle(contentTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification id is always 1, so each new notification replaces the one still
            // shown.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

}
