/*
 * Builds the shared interstitial on the UI thread and attaches its listener. The ad itself is
 * loaded later by LoadInterstitialTask.
 */
package com.zenvira.ads;

import com.mopub.mobileads.MoPubInterstitial;
import com.zenvira.library.Log;

class CreateInterstitialTask implements Runnable {

    final AdActivity activity;
    final String adUnitId;

    CreateInterstitialTask(final AdActivity adActivity, final String adUnitId) {
        this.activity = adActivity;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        try {
            // Replaces any interstitial already stored in the static field.
            AdActivity.interstitial = new MoPubInterstitial(AdActivity.mContext, adUnitId);
            AdActivity.interstitial.setInterstitialAdListener(new InterstitialListener(this));
        } catch (Exception e) {
            Log.e(AdActivity.TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
            // Resetting to null makes load, have and show report the interstitial as not
            // configured.
            AdActivity.interstitial = null;
        }
    }
}
