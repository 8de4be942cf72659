// Stand-in for MoPub 4.10's com.mopub.mobileads.MoPubErrorCode: the codes the callers name.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /** The network had no ad to give. */
    NETWORK_NO_FILL,
    /** The request could not be made (no ad unit id, no Activity, no video loaded). */
    INTERNAL_ERROR
}
