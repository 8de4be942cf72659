package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (obfuscated p). a(Map) sends a hit: the hit's fields
 * plus "trackerId", "screenName" (the one set last by a(String), when set) and
 * "adIdCollection" ("true" once a(true) turned it on), recorded in order and logged.
 */
public class p {

    private final String id;
    private String screenName;
    private boolean adIdCollection;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    p(String id) {
        this.id = id;
    }

    /** Turns advertising-id collection on or off for the hits sent after. */
    public void a(boolean enabled) {
        adIdCollection = enabled;
    }

    /** Sets the screen name that the following hits carry. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Hits stay in memory and the log in this stub; the real Tracker dispatches them to Google
     * Analytics.
     */
    public synchronized void a(Map<String, String> fields) {
        Map<String, String> hit = new LinkedHashMap<String, String>(fields);
        hit.put("trackerId", id);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        hit.put("adIdCollection", String.valueOf(adIdCollection));
        hits.add(hit);
        Log.i("Analytics", "hit " + hit);
    }

    /** The hits sent so far, oldest first (the live list: a test may clear it). */
    public synchronized List<Map<String, String>> sentHits() {
        return hits;
    }
}
