/*
 * Shows the shared interstitial on the UI thread and logs any exception instead of throwing it.
 */
package com.zenvira.ads;

import com.zenvira.library.Log;

class ShowInterstitialTask implements Runnable {

    final AdActivity activity;

    ShowInterstitialTask(final AdActivity adActivity) {
        this.activity = adActivity;
    }

    @Override
    public void run() {
        try {
            Log.d(AdActivity.TAG, "Java::showAdInterstitial - Showing Ad");
            // Queued by _showAdInterstitial only after isReady was true, but the field is read
            // again when the task runs. Unlike the load task, a failure here leaves the
            // interstitial in place.
            AdActivity.interstitial.show();
        } catch (Exception e) {
            Log.e(AdActivity.TAG, "Java::Exception showing Ad Interstitial: " + e.getMessage());
        }
    }
}
