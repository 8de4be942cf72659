/*
 * Handles a broadcast whose action is the app's package name plus ".NOTIFICATION" by posting a
 * notification built from the intent's extras and then, if asked, playing a sound from the app's
 * assets. The message and appName extras are both required, and if either is missing nothing is
 * posted. Tapping the notification opens an activity whose class name is derived from appName.
 * Each MediaPlayer is released either by ReleaseOnCompletion when playback ends or in the catch
 * block when setup fails.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String TAG = "NotificationReceiver";

    public NotificationReceiver( ) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The match ignores case, so for package com.example.app the action
        // "com.example.app.notification" is accepted. A null or different action is ignored
        // without logging.
        if ( action != null && action.equalsIgnoreCase(context.getPackageName() + ".NOTIFICATION")) {

            Log.d(TAG, "Received intent for NOTIFICATION");

            NotificationManager notMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if ( notMan == null ) {
                Log.e(TAG, "Failed to find notification manager");
                return;
            }

            // A missing extra gives 1 and an explicit 0 is turned into 1, so the ID is never 0. A
            // later broadcast with the same ID replaces the earlier notification.
            int notificationID = intent.getIntExtra("notificationID",1);
            if ( notificationID == 0 ) {
                notificationID = 1;
            }
            String message = intent.getStringExtra("message");
            String sound   = intent.getStringExtra("sound");
            String appName = intent.getStringExtra("appName");

            if ( message == null ) {
                Log.e(TAG, "Failed to find message for notification");
                return;
            }

            if ( appName == null ) {
                Log.e(TAG, "Failed to find app name for notification");
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setAutoCancel(true);

            Resources res = context.getResources();
            String packageName = context.getPackageName();
            // The drawable ic_notification is preferred, then icon. If neither resource exists, no
            // small icon is set.
            int resid = res.getIdentifier("ic_notification", "drawable", packageName);
            if (resid == 0) {
                resid = res.getIdentifier("icon", "drawable", packageName);
            }
            if ( resid != 0 ) {
                builder.setSmallIcon(resid);
            }

            // Display Activity
            Intent activityIntent = new Intent();
            // appName is used both as the title and as the simple class name of the activity, so
            // appName "Main" in package com.example.app targets com.example.app.Main.
            activityIntent.setClassName(context.getPackageName(), context.getPackageName() + "." + appName);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is used on every call, so with FLAG_UPDATE_CURRENT all notifications
            // from this receiver share one PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();

            notMan.notify( notificationID, notification);

            // sound is a path inside the app's assets. A null or empty value posts the
            // notification silently.
            if ( sound != null && sound.length() > 0 ) {

                MediaPlayer player = null;
                try {

                    AssetFileDescriptor afd = context.getAssets().openFd(sound);
                    player = new MediaPlayer();

                    // The player keeps its own copy of the descriptor, so it is closed at once.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.setLooping(false);

                    // prepare() is synchronous, so start() below can follow at once.
                    player.prepare();

                    // Release the player once the sound has finished
                    player.setOnCompletionListener(new ReleaseOnCompletion(this));

                    player.start();

                } catch (Exception ex) {

                    Log.e(TAG, "Failed to play notification sound: " + ex.getMessage());
                    // A player that could not play is released here instead of on completion
                    if (player != null) {
                        player.release();
                    }
                }
            }
        }

    }

    static class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {

        final NotificationReceiver receiver;

        ReleaseOnCompletion(NotificationReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * This runs only for a player that reached start(), because the listener is attached just
         * before that call.
         */
        public void onCompletion(MediaPlayer player) {
            // A player that started is released here, after playback completes.
            player.release();
        }
    }
}
