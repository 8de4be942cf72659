package com.google.android.gms.plus;

/** Stand-in for Google+'s Plus: f_3 is the People API, under the callers' name. */
public final class Plus {

    public static final People f_3 = new People();

    private Plus() {
    }
}
