/*
 * Reports interstitial shows, clicks and failures under the "ad_interstitial" category. It starts
 * the next load as soon as an ad is dismissed, so an interstitial is usually ready before the next
 * show. Load success is only logged.
 */
package com.zenvira.ads;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {

    final CreateInterstitialTask task;

    InterstitialListener(final CreateInterstitialTask createInterstitialTask) {
        this.task = createInterstitialTask;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        Log.d(AdActivity.TAG, "Java::onInterstitialLoaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        Log.d(AdActivity.TAG, "Java::onInterstitialFailed");
        // No retry happens here; _showAdInterstitial or _loadAdInterstitial starts the next
        // attempt.
        CoreActivity.sendGAEvent("ad_interstitial", "failure", "");
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        Log.d(AdActivity.TAG, "Java::onInterstitialShown");
        CoreActivity.sendGAEvent("ad_interstitial", "impression", "");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        Log.d(AdActivity.TAG, "Java::onInterstitialClicked");
        CoreActivity.sendGAEvent("ad_interstitial", "click", "");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        Log.d(AdActivity.TAG, "Java::onInterstitialDismissed - Reloading");
        // Reloads the shared static interstitial, which is the same object this listener was
        // attached to unless CreateInterstitialTask has replaced it since.
        AdActivity.interstitial.load();
    }
}
