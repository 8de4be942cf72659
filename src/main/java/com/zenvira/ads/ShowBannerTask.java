/*
 * Shows the banner on the UI thread. An existing view is made visible with autorefresh turned back
 * on. Otherwise a new MoPubView is sized from the activity's parameters and added to a full-screen
 * container, and then loadAd is called on it.
 */
package com.zenvira.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdSize;
import com.mopub.mobileads.AmazonBannerCustomEvent;
import com.mopub.mobileads.MoPubView;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

class ShowBannerTask implements Runnable {

    final AdActivity activity;
    final String adUnitId;

    ShowBannerTask(final AdActivity adActivity, final String adUnitId) {
        this.activity = adActivity;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        try {
            // Reusing the view undoes both an INVISIBLE left by a failed load and a pause from
            // _setAdPaused(true).
            if (AdActivity.bannerView != null) {
                Log.d(AdActivity.TAG, "Making visible");
                AdActivity.bannerView.setVisibility(View.VISIBLE);
                AdActivity.bannerView.setAutorefreshEnabled(true);
            } else {
                Log.d(AdActivity.TAG, "Adding new ad banner");
                AdActivity.bannerView = new MoPubView(AdActivity.mContext);
                AdActivity.bannerView.setAdUnitId(adUnitId);

                // Each flag only checks that the key is present; its value is ignored.
                final boolean bTablet = AdActivity.mParams.get("tablet") != null;
                final boolean bTesting = AdActivity.mParams.get("testing") != null;
                final boolean bTop = AdActivity.mParams.get("adsTop") != null;

                if (bTesting) {
                    AdActivity.bannerView.setTesting(true);
                    // This static flag is only ever set to true here, so test mode stays on for
                    // later Amazon banners too.
                    AmazonBannerCustomEvent.testing = true;
                }

                int w = 320;
                int h = 50;
                // Phones get 320x50 and tablets 728x90; the Amazon ad size is set only in the
                // tablet case.
                if (bTablet) {
                    w = 728;
                    h = 90;
                    AmazonBannerCustomEvent.adSize = AdSize.SIZE_728x90;
                }

                float scale = CoreActivity.getScale();
                // Converts the size to pixels, rounding to nearest: with a scale of 1.33, 320x50
                // becomes (int)426.1 by (int)67.0, giving 426x67.
                int layoutWidth = (int) (w * scale + 0.5f);
                int layoutHeight = (int) (h * scale + 0.5f);

                Log.d(AdActivity.TAG, "Ad Banners of " + w + "x" + h + " with scale of " + scale + " calculate to layout of " + layoutWidth + "x" + layoutHeight);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
                // Top or bottom is measured within the full-screen container, so the banner sits
                // at the edge of the activity's content.
                layoutParams.addRule(bTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                AdActivity.bannerView.setLayoutParams(layoutParams);

                // The container is created once and added over the content view; later banners are
                // added into it until onDestroy clears it.
                if (AdActivity.bannerContainer == null) {
                    AdActivity.bannerContainer = new RelativeLayout(AdActivity.mContext);
                    AdActivity.mContext.addContentView(AdActivity.bannerContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                AdActivity.bannerContainer.addView(AdActivity.bannerView);

                // The listener is attached before loadAd so the first load result reaches
                // BannerListener.
                AdActivity.bannerView.setBannerAdListener(new BannerListener(this));
                AdActivity.bannerView.loadAd();
            }
        } catch (Exception e) {
            // A failure here only logs; bannerView may already hold the new view, so the next call
            // takes the reuse branch.
            Log.e(AdActivity.TAG, "Java::Exception showing ad banner " + e.getMessage());
        }
    }
}
