package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result: anything a PendingResult delivers. b() is its
 * status, under the name the callers use.
 */
public interface Result {

    Status b();
}
