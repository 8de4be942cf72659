package com.google.android.gms.analytics;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' ExceptionReporter (obfuscated e): an uncaught-exception handler
 * that sends a fatal exception hit through the tracker, then hands the throwable to the handler
 * it wraps (when there is one).
 */
public class e implements Thread.UncaughtExceptionHandler {

    private final p tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public e(p tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", "exception");
        hit.put("description", throwable + " (@" + thread.getName() + ")");
        hit.put("fatal", "true");
        tracker.a(hit);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
