/*
 * Launcher activity that takes the push manager AppSetup built, starts a PushToggleTask with true
 * when created, and lets a LocalPushReceiver hear local broadcasts with the action
 * "sns-notification" only while the activity is resumed.
 */
package com.zenvira.compulsive;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobile.push.PushManager;
import com.zenvira.ads.AdActivity;

import setup.AppSetup;

/**
 * The launcher activity: the game with ads, and push notifications through the app-wide push
 * manager.
 */
public class Compulsive extends AdActivity {

    PushManager snsManager;
    private LocalPushReceiver localPushReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null unless AppSetup.init ran before this activity was created.
        snsManager = AppSetup.getPushManager();
        localPushReceiver = new LocalPushReceiver(this);
        new PushToggleTask(this, true).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver once and a
        // paused activity hears nothing.
        LocalBroadcastManager.getInstance(this).registerReceiver(localPushReceiver, new IntentFilter("sns-notification"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localPushReceiver);
        super.onPause();
    }
}
