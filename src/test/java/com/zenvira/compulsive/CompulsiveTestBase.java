package com.zenvira.compulsive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvira.library.CoreActivity;
import com.zenvira.library.ShadowCoreActivity;

import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as a phone and the C++ game do: Compulsive through create, start and resume
 * with the game's defines, then the game's first call, CoreActivity.initApp(params).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CompulsiveTestBase {

    protected ActivityController<Compulsive> controller;
    protected Compulsive activity;

    protected Compulsive launch(String defines) {
        // Both are static and outlive a test, so they are emptied before the new activity fills
        // them again.
        CoreActivity.mParams.clear();
        ShadowCoreActivity.calls.clear();
        // Set before setup, because setup runs create, start and resume, and Compulsive reads its
        // defines there.
        System.setProperty("game.defines", defines);
        controller = Robolectric.buildActivity(Compulsive.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches Compulsive and makes the game's initApp call; initApp's answer is kept in initialised. */
    protected Compulsive start(String defines, String params) {
        launch(defines);
        // The idle after initApp runs whatever the started plugins posted to the main thread.
        initialised = CoreActivity.initApp(params);
        idle();
        return activity;
    }

    protected boolean initialised;

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls that reached the C++ game, in order. */
    protected static List<String> nativeCalls() {
        return ShadowCoreActivity.calls;
    }

    @After
    public void finish() {
        // Only an activity still set as CoreActivity.mContext is torn down here; tests that
        // destroyed theirs or built their own are left alone.
        if (controller != null && CoreActivity.mContext == activity) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("game.defines");
    }
}
