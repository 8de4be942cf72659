/*
 * Runs the interstitial load on the UI thread and drops the interstitial if loading throws. After
 * that, it must be created again.
 */
package com.zenvira.ads;

import com.zenvira.library.Log;

class LoadInterstitialTask implements Runnable {

    final AdActivity activity;

    LoadInterstitialTask(AdActivity adActivity) {
        this.activity = adActivity;
    }

    @Override
    public void run() {
        try {
            // If the field was already null when this ran, the resulting exception is caught
            // below.
            AdActivity.interstitial.load();
        } catch (Exception e) {
            Log.e(AdActivity.TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
            AdActivity.interstitial = null;
        }
    }
}
