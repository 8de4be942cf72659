package com.zenvira.library;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the C++ game's side of CoreActivity's native methods, as a Robolectric shadow
 * (listed in robolectric.properties). getDefines gives the defines the game was built with, from
 * the system property game.defines; every call into the game is logged and kept in order in
 * {@link #calls} for a run to read.
 */
@Implements(CoreActivity.class)
public class ShadowCoreActivity extends ShadowActivity {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void called(String call) {
        android.util.Log.i("NativeGame", call);
        calls.add(call);
    }

    @Implementation
    protected static String getDefines() {
        return System.getProperty("game.defines", "");
    }

    @Implementation
    protected static void dispatchCustomEvent(String data) {
        called("dispatchCustomEvent " + data);
    }

    @Implementation
    protected static void dispatchPushNotification(String data) {
        called("dispatchPushNotification " + data);
    }

    @Implementation
    protected static void handleRemoteNextEvent() {
        called("handleRemoteNextEvent");
    }

    @Implementation
    protected static void handleRemotePauseEvent() {
        called("handleRemotePauseEvent");
    }

    @Implementation
    protected static void handleRemotePlayEvent() {
        called("handleRemotePlayEvent");
    }

    @Implementation
    protected static void handleRemotePrevEvent() {
        called("handleRemotePrevEvent");
    }

    @Implementation
    protected static void handleRemoteStopEvent() {
        called("handleRemoteStopEvent");
    }

    @Implementation
    protected static void handleRemoteToggleEvent() {
        called("handleRemoteToggleEvent");
    }
}
