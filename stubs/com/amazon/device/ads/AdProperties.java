// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdProperties: what a loaded ad is; the
// callers read none of it, so it carries nothing here.
package com.amazon.device.ads;

public class AdProperties {
}
