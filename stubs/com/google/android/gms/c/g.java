package com.google.android.gms.c;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Tag Manager's ContainerHolder (obfuscated g): b() tells whether the
 * container loaded, c() is the container (empty when it did not).
 */
public class g implements Result {

    private final Status status;
    private final Container container;

    g(Status status, Container container) {
        this.status = status;
        this.container = container;
    }

    @Override
    public Status b() {
        return status;
    }

    public Container c() {
        return container;
    }
}
