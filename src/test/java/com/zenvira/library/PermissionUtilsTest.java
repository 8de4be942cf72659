/*
 * Drives PermissionUtils through Robolectric, whose shadows record each runtime permission request
 * and let a test choose whether a rationale is due. A granted permission gives true and no
 * request. A missing one is requested at once while no rationale is due. Otherwise the request
 * waits for OK in the rationale dialog, which clickOk presses. Fragment requests go out through
 * the host activity, and the last check reads the intent that opens the app's settings screen.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenvira.compulsive.CompulsiveTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** PermissionUtils from an activity and a fragment, and the app's settings screen. */
public class PermissionUtilsTest extends CompulsiveTestBase {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Sets what shouldShowRequestPermissionRationale answers for WRITE only, until it is set
     * again.
     */
    private static void rationale(boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, show);
    }

    private static void assertRequested(Activity from, int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(from).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        assertEquals(code, request.requestCode);
    }

    /**
     * Presses OK on the newest dialog, then idles so work it posts, such as the permission
     * request, runs before the caller checks.
     */
    private static void clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void activityRequestsWhatIsMissingAfterTheRationaleAndOpensTheAppSettings() {
        start("", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Already granted, so the call answers true and nothing is requested.
        assertTrue(PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 1, "", ""));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PermissionUtils.hasWritePermissions(activity));
        // No rationale is due yet, so the request goes out at once with the caller's code 9 while
        // the call answers false.
        assertFalse(PermissionUtils.requestPermission(activity, WRITE, 9, "Storage", "To save photos"));
        assertRequested(activity, 9);
        rationale(true);
        // A rationale is now due, yet with 0 and 0 as arguments the request still goes out at
        // once, under STORAGE_REQUEST.
        assertFalse(PermissionUtils.requestWritePermissions(activity, 0, 0));
        assertRequested(activity, PermissionUtils.STORAGE_REQUEST);
        // With a title and message a due rationale shows a dialog first, so the last request stays
        // the STORAGE_REQUEST one until OK is pressed.
        assertFalse(PermissionUtils.requestPermission(activity, WRITE, 9, "Storage", "To save photos"));
        assertEquals(PermissionUtils.STORAGE_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        clickOk();
        assertRequested(activity, 9);

        CoreActivity.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.zenvira.compulsive", settings.getAction() + " " + settings.getDataString());
    }

    @Test
    public void fragmentRequestsThroughItsActivity() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The host activity makes the request and adds 1 << 8 to the fragment's code to send the
        // answer back to it, so code 3 below becomes 259.
        assertFalse(PermissionUtils.requestWritePermissions(fragment, "", ""));
        assertRequested(host, (1 << 8) + PermissionUtils.STORAGE_REQUEST);
        rationale(true);
        assertFalse(PermissionUtils.requestPermission(fragment, WRITE, 3, "Storage", "To save your photos"));
        clickOk();
        assertRequested(host, (1 << 8) + 3);
        // A fragment that was never added has no activity to ask through, and the call only
        // answers false.
        assertFalse(PermissionUtils.requestPermission(new Fragment(), WRITE, 3, "", ""));
    }
}
