package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect,
 * and the screen that resolves it when there is one (the system's "add account" screen when the
 * device has no Google account).
 */
public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int code;
    private final Intent resolution;

    public ConnectionResult(int code, Intent resolution) {
        this.code = code;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return code;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Unlike the real class, this never throws SendIntentException.
     */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }
}
