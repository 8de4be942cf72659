/*
 * Checks what a launch and the game's first initApp call leave behind. launch applies only the
 * defines. It should set the application class, the shared push manager, the static CoreActivity
 * context and params, an AbsoluteLayout on top of the content view, the window and system-UI
 * flags, and a .nomedia file in the app's external data folder. start also calls initApp, whose
 * params are added over the defines and decide which plugins start and which photo sizes the
 * social helpers use.
 */
package com.zenvira.compulsive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.zenvira.library.CoreActivity;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.GPlusHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import setup.AppSetup;

public class StartTest extends CompulsiveTestBase {

    @Test
    public void theAppStartsWithItsDefines() {
        // Storage permission is granted before launch because the .nomedia file only appears with
        // it. The statusBar test launches without the permission and finds no folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One bare define and one with a value; the value lands in mParams as "mode" to "easy".
        launch("log,mode=easy");

        assertTrue(activity.getApplication() instanceof CompulsiveApp);
        assertSame(AppSetup.getPushManager(), activity.snsManager);
        assertSame(activity, CoreActivity.mContext);
        assertEquals("easy", CoreActivity.mParams.get("mode"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The AbsoluteLayout is the last child of the content view, so it sits above everything
        // else there.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AbsoluteLayout);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Without statusBar, the decor view gets the fullscreen system-UI flag, and
        // FLAG_KEEP_SCREEN_ON is set as well.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        File appData = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName());
        assertTrue(new File(appData, ".nomedia").exists());
    }

    @Test
    public void statusBarKeepsTheBarsAndNoStoragePermissionMakesNoFolder() {
        launch("statusBar");

        // With "statusBar", the bars stay visible and FLAG_FULLSCREEN stays clear.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        File appData = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName());
        assertFalse(appData.exists());
    }

    @Test
    public void initAppStartsThePluginsItsParamsName() {
        // Each name in the params starts a plugin. With gps started, gps("get") gives 0; without
        // it, the next test gets -1. "screenlockDisabled" adds FLAG_DISMISS_KEYGUARD.
        start("", "soundmixer,downloader,gps,gameservices,facebook,tablet,tracking,screenlockDisabled");

        assertTrue(initialised);
        assertEquals(0.0f, CoreActivity.gps("get"), 0.0f);
        // With "tablet", the sizes are 128 and 1024. With no size param they are 64 and 512, and
        // with "small" they are 32 and 256.
        assertEquals(128, FacebookHelper.thumbnailSize);
        assertEquals(1024, GPlusHelper.photoSize);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
    }

    @Test
    public void paramsAreKeysAndValuesOverTheDefines() {
        // Worked merge of defines "mode=easy,sound" with params "mode=hard,k=a=b,,flag". The param
        // value "hard" replaces "easy", and "sound" stays "" from the defines. In "k=a=b" only "a"
        // is kept for k. The empty item between the commas adds the key "", and "flag" maps to "".
        start("mode=easy,sound", "mode=hard,k=a=b,,flag");

        assertEquals("hard", CoreActivity.mParams.get("mode"));
        assertEquals("", CoreActivity.mParams.get("sound"));
        assertEquals("a", CoreActivity.mParams.get("k"));
        assertEquals("", CoreActivity.mParams.get("flag"));
        assertTrue(CoreActivity.mParams.containsKey(""));
        // gps was not named in the params, so gps("get") gives -1.
        assertEquals(-1.0f, CoreActivity.gps("get"), 0.0f);
    }

    @Test
    public void socialPhotoSizesFollowTheScreenParams() {
        start("", "gplus,small");
        assertEquals(32, GPlusHelper.thumbnailSize);
        assertEquals(256, FacebookHelper.photoSize);
        // mParams keeps what earlier initApp calls added, so "small" is removed by hand. The
        // second call then shows the sizes are worked out again from the current params, giving 64
        // and 512.
        CoreActivity.mParams.remove("small");

        CoreActivity.initApp("facebook");
        assertEquals(64, FacebookHelper.thumbnailSize);
        assertEquals(512, GPlusHelper.photoSize);
    }

    @Test
    public void aPluginThatFailsToStartFailsInitApp() {
        // The gameservices plugin is expected to fail with this gameMatchProtocol, and that
        // failure makes initApp return false.
        start("", "gameservices,gameMatchProtocol=two");

        assertFalse(initialised);
    }
}
