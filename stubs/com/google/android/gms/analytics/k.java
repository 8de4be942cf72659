package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders.ItemBuilder (obfuscated k): an item hit's fields. */
public class k {

    private final Map<String, String> hit = new LinkedHashMap<String, String>();

    public k() {
        // Fields use plain keys such as "type" and "sku", where Google Analytics' item builder
        // uses prefixed keys like "&t" and "&ic".
        hit.put("type", "item");
    }

    public k a(String transactionId) {
        hit.put("transactionId", transactionId);
        return this;
    }

    public k b(String name) {
        hit.put("name", name);
        return this;
    }

    public k c(String sku) {
        hit.put("sku", sku);
        return this;
    }

    public k d(String category) {
        hit.put("category", category);
        return this;
    }

    public k e(String currencyCode) {
        hit.put("currencyCode", currencyCode);
        return this;
    }

    public k a(double price) {
        hit.put("price", String.valueOf(price));
        return this;
    }

    public k a(long quantity) {
        hit.put("quantity", String.valueOf(quantity));
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<String, String>(hit);
    }
}
