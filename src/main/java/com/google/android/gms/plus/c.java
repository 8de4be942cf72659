/*
 * Interface that joins x and y and adds c(), which returns a k buffer of person rows.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.x;
import com.google.android.gms.common.api.y;

public interface c extends x, y {
    com.google.android.gms.plus.a.a.k c();
}
