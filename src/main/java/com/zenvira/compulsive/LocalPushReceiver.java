/*
 * Receives in-app broadcasts carrying a push payload, reads the message text from the "data"
 * bundle extra with PushListenerService.extractMessage, and passes it to
 * CoreActivity.dispatchPushNotification.
 */
package com.zenvira.compulsive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvira.library.CoreActivity;

class LocalPushReceiver extends BroadcastReceiver {

    final Compulsive activity;

    LocalPushReceiver(Compulsive activity) {
        this.activity = activity;
    }

    /**
     * Receive data forwarded manually from the push listener service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("compulsive", "AWS SNS Received push notification from local broadcast. Display it in a dialog.");
        // This bundle is the one PushListenerService.forwardToApp stored under "data".
        final Bundle data = intent.getBundleExtra("data");
        final String message = PushListenerService.extractMessage(data);
        CoreActivity.dispatchPushNotification(message);
    }

}
