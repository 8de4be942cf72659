/*
 * Deprecated interface with two overloads on a q client: one also takes string values and returns
 * u, the other returns a_2.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.q;
import com.google.android.gms.common.api.u;

@Deprecated
public interface b {
    @Deprecated
    u a(q googleApiClient, String... values);

    @Deprecated
    com.google.android.gms.plus.a.a.a_2 a(q googleApiClient);
}
