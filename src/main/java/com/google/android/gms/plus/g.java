/*
 * Abstract base that passes d.a and the given q client to acf's constructor.
 */
package com.google.android.gms.plus;

import com.google.android.gms.cipher.acf;
import com.google.android.gms.common.api.q;

public abstract class g extends acf {
    public g(q client) {
        super(d.a, client);
    }
}
