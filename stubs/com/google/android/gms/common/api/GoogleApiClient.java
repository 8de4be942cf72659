package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient: the app's connection to the game service
 * (games.GameServer). b() connects, c() disconnects and e() tells whether it is connected, under
 * the callers' names. Connecting signs in as the device's first Google account (AccountManager,
 * type "com.google"); with none it fails with SIGN_IN_REQUIRED, resolved by the system's "add
 * account" screen. Callbacks come on the main thread; the connection hint is the extras of the
 * activity's launch intent (a games notification opens the app with its match or invitation).
 */
public class GoogleApiClient {

    /**
     * This stub never calls onConnectionSuspended, which the real client calls when its service
     * connection is lost.
     */
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle hint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final String ACCOUNT_TYPE = "com.google";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failed;
    private Account account;
    private boolean connecting;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
        this.context = context;
        this.callbacks = callbacks;
        this.failed = failed;
    }

    public void b() {
        if (account != null || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                // Signs in with the first Google account on the device and never calls Play
                // services, unlike the real client.
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length == 0) {
                    Intent add = new Intent(Settings.ACTION_ADD_ACCOUNT)
                            .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_TYPE});
                    failed.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, add));
                    return;
                }
                account = accounts[0];
                callbacks.onConnected(context instanceof Activity ? ((Activity) context).getIntent().getExtras() : null);
            }
        });
    }

    public void c() {
        connecting = false;
        account = null;
    }

    public boolean e() {
        return account != null;
    }

    /** The signed-in account, null when not connected (for the stand-in's services). */
    public Account account() {
        return account;
    }

    public Context context() {
        return context;
    }
}
