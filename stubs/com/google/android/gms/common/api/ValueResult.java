package com.google.android.gms.common.api;

/**
 * Part of the Google Play services stand-in: a Result that carries a value besides its status,
 * the base of the games and plus results. b() is the status and c() the value, under the names
 * the callers use.
 */
public class ValueResult<T> implements Result {

    private final Status status;
    private final T value;

    public ValueResult(int code, T value) {
        this.status = new Status(code);
        this.value = value;
    }

    @Override
    public Status b() {
        return status;
    }

    public T c() {
        return value;
    }
}
