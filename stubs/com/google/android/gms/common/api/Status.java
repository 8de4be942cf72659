package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: a status code, 0 for success. e() tells success and
 * f() gives the code, under the names the callers use.
 */
public class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;
    public static final int TIMEOUT = 15;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean e() {
        return code <= SUCCESS;
    }

    public int f() {
        return code;
    }

    @Override
    public Status b() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + "}";
    }
}
