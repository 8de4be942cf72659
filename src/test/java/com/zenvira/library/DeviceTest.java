package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.zenvira.compulsive.Compulsive;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Device and app facts, paths and files, immersive full screen. */
public class DeviceTest extends CompulsiveTestBase {

    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private void grantStorage(boolean granted) {
        String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(p);
    }

    private static String write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    @Test
    public void deviceAndAppFacts() {
        start("", "");
        assertEquals("Compulsive", CoreActivity.getAppName());
        assertEquals("1.0", CoreActivity.getAppVersion());
        assertEquals(Build.MODEL, CoreActivity.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, CoreActivity.getDeviceVersion());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, CoreActivity.getWidthInPixels());
        assertEquals(dm.heightPixels, CoreActivity.getHeightInPixels());
        assertEquals(dm.density, CoreActivity.getScale(), 0);
        assertFalse(CoreActivity.isTablet());
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(CoreActivity.isPhoneAvailable());
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(CoreActivity.isPhoneAvailable());
        assertTrue(CoreActivity.getDeviceID().matches("[0-9a-f]{32}"));
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void sixInchesIsATablet() {
        start("", "");
        assertTrue(CoreActivity.isTablet());
    }

    @Test
    public void deviceIdIsComputedOnceFromTheIds() {
        start("", "");
        ReflectionHelpers.setStaticField(CoreActivity.class, "myID", "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        String first = CoreActivity.getDeviceID();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "b2");
        assertEquals(first, CoreActivity.getDeviceID());
        ReflectionHelpers.setStaticField(CoreActivity.class, "myID", "");
        assertNotEquals(first, CoreActivity.getDeviceID());
    }

    @Test
    public void customUrlDataIsReadOnce() {
        CoreActivity.mParams.clear();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("compulsive://level/7"));
        controller = Robolectric.buildActivity(Compulsive.class, link).setup();
        activity = controller.get();
        assertEquals("compulsive://level/7", CoreActivity.getCustomURLData());
        assertEquals("", CoreActivity.getCustomURLData());
    }

    @Test
    public void pathsAndFiles() throws Exception {
        grantStorage(true);
        start("", "");
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", CoreActivity.getCachePath());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", CoreActivity.getWritePath());
        File storage = Environment.getExternalStorageDirectory();
        assertEquals(new File(storage, "Pictures").getAbsolutePath() + "/", CoreActivity.getPublicSavePath());
        assertTrue(new File(CoreActivity.getPublicSavePath()).isDirectory());
        String shot = write(new File(CoreActivity.getWritePath() + "shot.png"), "pixels");
        assertTrue(CoreActivity.fileExists(shot));
        assertFalse(CoreActivity.fileExists(shot + ".none"));
        String copy = CoreActivity.copyFileToPublic(shot);
        assertEquals(storage.getAbsolutePath() + "/Android/data/com.zenvira.compulsive/shot.png", copy);
        assertEquals("pixels", new String(Files.readAllBytes(new File(copy).toPath())));
        String other = CoreActivity.getCachePath() + "other.png";
        assertEquals(other, CoreActivity.performCopy(shot, other));
        assertTrue(new File(other).exists());
    }

    @Test
    public void copiesFailBackToTheSourcePath() throws Exception {
        grantStorage(false);
        start("", "");
        String shot = write(new File(CoreActivity.getWritePath() + "shot.png"), "pixels");
        assertEquals(shot, CoreActivity.copyFileToPublic(shot));
        assertEquals("", CoreActivity.copyFileToPublic(null));
        String missing = CoreActivity.getWritePath() + "missing.png";
        assertEquals(missing, CoreActivity.performCopy(missing, CoreActivity.getCachePath() + "x.png"));
    }

    @Test
    public void immersiveModeIsAppliedAtStartAndAgain() {
        start("", "");
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        ((CoreActivity) activity).onActivityResult(3, 0, null);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void statusBarKeepsTheBars() {
        start("statusBar", "");
        View decor = activity.getWindow().getDecorView();
        activity.onWindowFocusChanged(true);
        ((CoreActivity) activity).onActivityResult(3, 0, null);
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
