// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdTargetingOptions: the callers set no
// targeting, so it carries nothing here.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
