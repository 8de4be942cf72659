/*
 * Starts the game and checks CoreActivity's static queries against Robolectric's faked device.
 * These cover app name and version, build facts, display metrics and the tablet check, phone type,
 * and a device ID cached in the static myID field. It also routes a deep link through the package
 * manager to Compulsive. It checks the cache, write and public paths and the file copies, with and
 * without storage permission. Last, it replays three triggers that must each restore the immersive
 * system-UI flags unless statusBar is defined.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

    /**
     * The five flags the decor view must carry in immersive mode, compared as one int.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Sets WRITE_EXTERNAL_STORAGE on the shadow application before start. The permission decides
     * whether copyFileToPublic really copies or falls back to the source path.
     */
    private void grantStorage(boolean granted) {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
    }

    private static String write(File file, String text) throws Exception {
        // Writes with the platform's default charset and returns the path in the form the copy
        // methods take.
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
        // The default test screen is not a tablet; sixInchesIsATablet uses a 600dp-wide
        // configuration to get true.
        assertFalse(CoreActivity.isTablet());
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone availability follows the telephony manager's phone type: GSM counts, NONE does
        // not.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(CoreActivity.isPhoneAvailable());
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(CoreActivity.isPhoneAvailable());
        // Clearing the cached myID makes the next getDeviceID compute a new ID from the current
        // ANDROID_ID.
        ReflectionHelpers.setStaticField(CoreActivity.class, "myID", "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        String id = CoreActivity.getDeviceID();
        // The ID is 32 lowercase hex digits.
        assertTrue(id.matches("[0-9a-f]{32}"));
        // Changing ANDROID_ID alone leaves the result unchanged, because the cached value is
        // returned.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "b2");
        assertEquals(id, CoreActivity.getDeviceID());
        // Only after myID is cleared again does the ID change, now derived from "b2".
        ReflectionHelpers.setStaticField(CoreActivity.class, "myID", "");
        assertNotEquals(id, CoreActivity.getDeviceID());
    }

    /**
     * The qualifiers give a 600dp-wide, 960dp-tall screen, which the test expects isTablet to
     * accept.
     */
    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void sixInchesIsATablet() {
        start("", "");
        assertTrue(CoreActivity.isTablet());
    }

    private static Intent link(String url) {
        // A VIEW intent in the BROWSABLE category, the form a browser uses for a link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void deepLinksReachTheGameOnceEach() {
        // The activity is built by hand instead of through launch so it starts with the link
        // intent. mParams is cleared first, as launch does.
        CoreActivity.mParams.clear();
        Intent link = link("compulsive://level/3?from=mail");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(Compulsive.class.getName(), found.activityInfo.name);
        controller = Robolectric.buildActivity(Compulsive.class, link.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup();
        activity = controller.get();
        // Each link is handed out once: the first read gives the full URL, the next gives "".
        assertEquals("compulsive://level/3?from=mail", CoreActivity.getCustomURLData());
        assertEquals("", CoreActivity.getCustomURLData());
        // A link that arrives while the activity runs, through newIntent, is handed out once in
        // the same way.
        controller.newIntent(link("compulsive://match/m7"));
        assertEquals("compulsive://match/m7", CoreActivity.getCustomURLData());
        assertEquals("", CoreActivity.getCustomURLData());
    }

    @Test
    public void pathsAndFiles() throws Exception {
        grantStorage(true);
        start("", "");
        // Paths end in "/" so callers can append a file name directly.
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", CoreActivity.getCachePath());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", CoreActivity.getWritePath());
        File storage = Environment.getExternalStorageDirectory();
        assertEquals(new File(storage, "Pictures").getAbsolutePath() + "/", CoreActivity.getPublicSavePath());
        // With permission granted, the public Pictures folder exists as a directory after start.
        assertTrue(new File(CoreActivity.getPublicSavePath()).isDirectory());
        String shot = write(new File(CoreActivity.getWritePath() + "shot.png"), "pixels");
        assertTrue(CoreActivity.fileExists(shot));
        assertFalse(CoreActivity.fileExists(shot + ".none"));
        String copy = CoreActivity.copyFileToPublic(shot);
        // The public copy keeps the file name and lands in Android/data/com.zenvira.compulsive on
        // external storage.
        assertEquals(storage.getAbsolutePath() + "/Android/data/com.zenvira.compulsive/shot.png", copy);
        assertEquals("pixels", new String(Files.readAllBytes(new File(copy).toPath())));
        String other = CoreActivity.getCachePath() + "other.png";
        // performCopy returns the destination path when the copy succeeds.
        assertEquals(other, CoreActivity.performCopy(shot, other));
        assertTrue(new File(other).exists());
    }

    @Test
    public void copiesFailBackToTheSourcePath() throws Exception {
        // Without storage permission, copyFileToPublic returns the source path unchanged.
        grantStorage(false);
        start("", "");
        String shot = write(new File(CoreActivity.getWritePath() + "shot.png"), "pixels");
        assertEquals(shot, CoreActivity.copyFileToPublic(shot));
        // A null source gives "".
        assertEquals("", CoreActivity.copyFileToPublic(null));
        String missing = CoreActivity.getWritePath() + "missing.png";
        // performCopy of a file that does not exist returns the source path.
        assertEquals(missing, CoreActivity.performCopy(missing, CoreActivity.getCachePath() + "x.png"));
    }

    /** Sets the bars back as the system does, then runs each trigger and returns what it left. */
    private String barsAfterEachTrigger() {
        View decor = activity.getWindow().getDecorView();
        // The first entry is the state start left, recorded before any reset.
        String flags = "" + decor.getSystemUiVisibility();
        // The triggers are regaining window focus, a volume-up key press and an activity result
        // with request code 3.
        Runnable[] triggers = {() -> activity.onWindowFocusChanged(true),
            () -> activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)),
            () -> ((CoreActivity) activity).onActivityResult(3, 0, null)};
        for (Runnable trigger : triggers) {
            // Zeroing the flags before each trigger means each recorded value shows only what that
            // trigger set.
            decor.setSystemUiVisibility(0);
            trigger.run();
            flags += "," + decor.getSystemUiVisibility();
        }
        return flags;
    }

    @Test
    public void immersiveModeIsAppliedAtStartAndAgain() {
        start("", "");
        // Four IMMERSIVE values: one from start and one after each of the three triggers.
        assertEquals(IMMERSIVE + "," + IMMERSIVE + "," + IMMERSIVE + "," + IMMERSIVE, barsAfterEachTrigger());
    }

    @Test
    public void statusBarKeepsTheBars() {
        start("statusBar", "");
        // With statusBar, every entry is 0: neither start nor any trigger sets system-UI flags.
        assertEquals("0,0,0,0", barsAfterEachTrigger());
    }
}
