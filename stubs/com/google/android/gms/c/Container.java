package com.google.android.gms.c;

import java.util.Map;

/**
 * Stand-in for Google Tag Manager's Container (the type of ContainerHolder.c()): b(key) gives the
 * string value of a key, "" when the container has none.
 */
public class Container {

    private final Map<String, String> values;

    Container(Map<String, String> values) {
        this.values = values;
    }

    public String b(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
