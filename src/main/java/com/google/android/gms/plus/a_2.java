/*
 * Deprecated interface with one method that takes a q client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.q;

@Deprecated
public interface a_2 {
    @Deprecated
    void a(q googleApiClient);
}
