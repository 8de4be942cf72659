/*
 * Handles each incoming push message and routes it by whether the app is in the foreground. The
 * message text is read from the payload and logged. If the app is in front, the raw bundle is
 * rebroadcast in-process; otherwise a system notification is posted that opens Compulsive when
 * tapped. extractMessage is public and static so the local receiver reads the payload the same
 * way.
 */
package com.zenvira.compulsive;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class PushListenerService extends GcmListenerService {

    private static final String TAG = PushListenerService.class.getSimpleName();

    /**
     * Returns true only when a process whose name equals the package name is at foreground
     * importance; a process with any other name, such as a suffixed one, does not count.
     */
    private static boolean isAppInForeground(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                activityManager.getRunningAppProcesses();
        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == process.importance // ==100
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "default"="Hi" with "message"="Yo" gives "Hi"; "message"="Yo" alone gives "Yo";
     * neither key gives the empty string.
     */
    public static String extractMessage(Bundle data) {
        String message;
        if (data.containsKey("default")) {
            message = data.getString("default");
        } else {
            message = data.getString("message", "");
        }
        return message;
    }

    private void showNotification(String message) {
        final Intent launchIntent = new Intent(this, Compulsive.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Truncating the current time to an int gives a changing request code. The clear-top and
        // single-top flags reuse an existing Compulsive instance instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, builder.build());
    }

    private void forwardToApp(String from, Bundle data) {
        // A receiver for the "sns-notification" action reads the bundle back from the "data"
        // extra, as LocalPushReceiver does.
        final Intent localIntent = new Intent("sns-notification");
        localIntent.putExtra("from", from);
        localIntent.putExtra("data", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Called when message is received.
     *
     * @param from sender of the message.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        final String message = extractMessage(data);
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (isAppInForeground(this)) {
            forwardToApp(from, data);
        } else {
            showNotification(message);
        }
    }
}
