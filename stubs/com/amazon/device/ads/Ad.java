// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.Ad: an ad (a banner AdLayout or an
// InterstitialAd) as its AdListener hears of it.
package com.amazon.device.ads;

public interface Ad {
}
