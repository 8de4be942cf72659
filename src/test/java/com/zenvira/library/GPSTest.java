/*
 * Checks CoreActivity's gps(command) calls against Robolectric's shadow LocationManager. The game
 * starts with or without the "gps" param, moveTo feeds fixes in, and the tests read the distance,
 * device support, permission requests, the location-settings dialog and how many update listeners
 * are registered. The tracker is a static on CoreActivity shared by all tests, so it is cleared
 * before each one. Pausing and resuming the controller shows whether listeners follow the activity
 * lifecycle.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.zenvira.compulsive.CompulsiveTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The GPS plugin (params "gps"): the game's gps(command) calls on the device's location. */
public class GPSTest extends CompulsiveTestBase {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private ShadowLocationManager locations;
    /**
     * Fix time in milliseconds. Each moveTo adds 2000, so the first fix is stamped 3000.
     */
    private long time = 1000;

    @Before
    public void noTracker() {
        // gpsTracker is static, so a tracker from an earlier test would otherwise survive into
        // this one.
        CoreActivity.gpsTracker = null;
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device reports a fix at the given latitude (longitude 0) two seconds after the last. */
    private void moveTo(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setTime(time += 2000);
        // Elapsed realtime moves in step with the fix time converted to nanoseconds. For example,
        // time 3000 adds 3,000,000,000 ns.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + time * 1000000);
        locations.simulateLocation(fix);
        // Runs pending main-looper work so the fix is handled before the next gps call reads the
        // total.
        idle();
    }

    private int listeners() {
        return locations.getLocationUpdateListeners().size();
    }

    @Test
    public void gpsCommandsFollowTheDistanceTravelled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        start("", "gps");
        // device answers 1 here because the location feature was declared just above, and start
        // returns 0.
        assertEquals(1f, CoreActivity.gps("device"), 0);
        assertEquals(0f, CoreActivity.gps("start"), 0);
        idle();
        // The first fix only sets the starting point. Each 0.001° step of latitude is about 110.6
        // m, so two steps give about 221 m, checked within 1.
        moveTo(0);
        moveTo(0.001);
        moveTo(0.002);
        assertEquals(221, CoreActivity.gps("get"), 1);
        CoreActivity.gps("reset");
        assertEquals(0, CoreActivity.gps("get"), 0);
        moveTo(0.003);
        // After reset, one step of 0.001° gives about 111 m.
        assertEquals(111, CoreActivity.gps("get"), 1);

        controller.pause();
        assertEquals(0, listeners());
        // This fix arrives while no listener is registered. The later total stays near 222, so the
        // roughly 10.8 km between 0.003 and 0.101 is never added.
        moveTo(0.1);
        controller.resume();
        assertEquals(1, listeners());
        moveTo(0.101);
        moveTo(0.102);
        assertEquals(222, CoreActivity.gps("get"), 1);

        CoreActivity.gps("stop");
        // The listener is removed only once the looper has run.
        idle();
        assertEquals(0, listeners());
    }

    @Test
    public void withoutATrackerGetIsMinusOne() {
        start("", "");
        assertEquals(0f, CoreActivity.gps("device"), 0);
        assertEquals(-1f, CoreActivity.gps("get"), 0);
    }

    @Test
    public void startAsksForTheLocationPermissionFirst() {
        // With the permission denied, start only requests it. No listener is registered, and
        // resuming does not add one either.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        start("", "gps");
        CoreActivity.gps("start");
        idle();
        assertArrayEquals(new String[] {FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, listeners());
        controller.pause().resume();
        assertEquals(0, listeners());
    }

    @Test
    public void withLocationOffTheSettingsAreOffered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, start offers the settings dialog instead of listening.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start("", "gps");
        CoreActivity.gps("start");
        idle();
        assertEquals(0, listeners());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().resume();
        // Once the network provider is enabled, the next resume registers the tracker on that
        // provider.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }
}
