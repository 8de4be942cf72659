/*
 * Turns push notifications on or off away from the UI thread. It first registers the device if
 * needed, then sets the enabled flag, and when enabling it subscribes to the first listed topic.
 * The returned string is an error message, or null on success, and is only logged.
 */
package com.zenvira.compulsive;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;

class PushToggleTask extends AsyncTask<Void, Void, String> {

    final Compulsive activity;
    final boolean enabled;

    PushToggleTask(Compulsive activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    protected String doInBackground(Void... params) {
        String error = null;

        if (!activity.snsManager.isRegistered()) {
            try {
                activity.snsManager.registerDevice();
                Log.d("compulsive", "AWS SNS Device registered");
            } catch (Exception ex) {
                Log.e("compulsive", "AWS SNS Failed to register for push notifications", ex);
                // A registration failure returns at once, so the enabled flag is left unchanged.
                return ex.getMessage();
            }
        }

        try {
            activity.snsManager.setPushEnabled(enabled);
            if (enabled) {
                // getTopics() must hold at least one topic. Disabling only clears the flag and
                // does not unsubscribe.
                activity.snsManager.subscribeToTopic(activity.snsManager.getTopics().get(0));
                Log.d("compulsive", "AWS SNS Topic subscribed");
            }
        } catch (AmazonClientException e) {
            Log.e("compulsive", "AWS SNS Failed to change push notification status", e);
            error = e.getMessage();
        }

        return error;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            Log.e("compulsive", "AWS SNS Push notification error: " + error);
        }
    }
}
