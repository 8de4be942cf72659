/*
 * Tracks banner load results: a successful load makes the banner visible, and a failed load hides
 * it. Loads, failures and clicks are each reported through CoreActivity.sendGAEvent under the
 * "ad_banner" category with an empty label. Expand and collapse are only logged.
 */
package com.zenvira.ads;

import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

class BannerListener implements MoPubView.BannerAdListener {

    final ShowBannerTask task;

    BannerListener(final ShowBannerTask showBannerTask) {
        this.task = showBannerTask;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        Log.d(AdActivity.TAG, "Java::MoPub::onBannerLoaded loaded banner successfully.");
        // The banner can be hidden by an earlier failure, so each successful load makes it visible
        // again.
        banner.setVisibility(View.VISIBLE);
        CoreActivity.sendGAEvent("ad_banner", "impression", "");
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.e(AdActivity.TAG, "Java::MoPub::onBannerFailed to load banner. Hiding banner.");
        // The raw ad server response is logged to help find out why the load failed.
        Log.d(AdActivity.TAG, "  Payload = " + banner.getResponseString());

        // INVISIBLE keeps the banner's layout space, so the view stays in place for the next
        // autorefresh.
        banner.setVisibility(View.INVISIBLE);
        CoreActivity.sendGAEvent("ad_banner", "failure", "");
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Log.e(AdActivity.TAG, "Java::MoPub::onBannerClicked.");
        CoreActivity.sendGAEvent("ad_banner", "click", "");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        Log.e(AdActivity.TAG, "Java::MoPub::onBannerExpanded.");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        Log.e(AdActivity.TAG, "Java::MoPub::onBannerCollapsed.");
    }
}
