package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders.TransactionBuilder (obfuscated m): a transaction
 * hit's fields.
 */
public class m {

    private final Map<String, String> hit = new LinkedHashMap<String, String>();

    public m() {
        // Fields use plain keys such as "type" and "revenue", where Google Analytics' transaction
        // builder uses prefixed keys like "&t" and "&tr".
        hit.put("type", "transaction");
    }

    public m a(String transactionId) {
        hit.put("transactionId", transactionId);
        return this;
    }

    public m b(String affiliation) {
        hit.put("affiliation", affiliation);
        return this;
    }

    public m c(String currencyCode) {
        hit.put("currencyCode", currencyCode);
        return this;
    }

    public m a(double revenue) {
        hit.put("revenue", String.valueOf(revenue));
        return this;
    }

    public m b(double tax) {
        hit.put("tax", String.valueOf(tax));
        return this;
    }

    public m c(double shipping) {
        hit.put("shipping", String.valueOf(shipping));
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<String, String>(hit);
    }
}
