package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. The stand-in's game service runs in
 * the app's own process (games.GameServer), so it is there whenever the app runs: 0 (SUCCESS).
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real check reports missing, disabled or outdated Play services.
        return 0;
    }
}
