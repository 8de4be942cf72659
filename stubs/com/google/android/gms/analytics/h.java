package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders.EventBuilder (obfuscated h): an event hit's fields. */
public class h {

    private final Map<String, String> hit = new LinkedHashMap<String, String>();

    public h() {
        // Fields use plain keys such as "type" and "category", where Google Analytics' builders
        // use keys like "&t" and "&ec".
        hit.put("type", "event");
    }

    public h a(String category) {
        hit.put("category", category);
        return this;
    }

    public h b(String action) {
        hit.put("action", action);
        return this;
    }

    public h c(String label) {
        hit.put("label", label);
        return this;
    }

    public h a(long value) {
        hit.put("value", String.valueOf(value));
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<String, String>(hit);
    }
}
