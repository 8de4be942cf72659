/*
 * Removes the banner by destroying it rather than hiding it, so the next _showAdBanner builds and
 * loads a new one. The container stays in the layout.
 */
package com.zenvira.ads;

import com.zenvira.library.Log;

class HideBannerTask implements Runnable {

    final AdActivity activity;

    HideBannerTask(final AdActivity adActivity) {
        this.activity = adActivity;
    }

    @Override
    public void run() {
        try {
            if (AdActivity.bannerView != null) {
                AdActivity.bannerView.destroy();
                AdActivity.bannerView = null;
            }
        } catch (Exception e) {
            Log.e(AdActivity.TAG, "Java::Exception making ad banner invisible " + e.getMessage());
        }
    }
}
