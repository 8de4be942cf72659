package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (obfuscated f): the one analytics instance of
 * the app. a(id) gives the tracker for a property id, the same tracker each time for one id.
 */
public class f {

    private static f instance;
    private final Map<String, p> trackers = new HashMap<String, p>();

    public static synchronized f a(Context context) {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    public synchronized p a(String id) {
        p tracker = trackers.get(id);
        if (tracker == null) {
            tracker = new p(id);
            trackers.put(id, tracker);
        }
        return tracker;
    }
}
