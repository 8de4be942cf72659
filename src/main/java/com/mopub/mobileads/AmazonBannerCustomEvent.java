/*
 * Adapts the Amazon AdLayout banner to the MoPub custom-event banner contract. loadBanner checks
 * the server's "key", registers it with AdRegistration, and starts a load on a new AdLayout.
 * Amazon's AdListener callbacks then pass load, failure, expand and collapse to the stored MoPub
 * listener. While an ad is expanded, new loads are refused until it collapses, and a collapse also
 * destroys the view through onInvalidate.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

import java.util.Map;

public class AmazonBannerCustomEvent extends CustomEventBanner implements AdListener {
    public static final String TAG = "AmazonBannerCustomEvent";
    /**
     * Static, so every instance shares it, and each successful key check overwrites it.
     */
    public static String appKey = "";
    public static AdSize adSize = AdSize.SIZE_320x50;
    private CustomEventBannerListener mAdListener;
    private AdLayout mAmazonAdView = null;
    /**
     * Static flag that only switches testing and logging on at load time; this class never
     * switches them off.
     */
    public static boolean testing = false;
    private boolean isExpanded = false;

    @Override
    public void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The failure goes to the listener kept from the earlier load, because the new listener is
        // only stored after this check.
        if (this.isExpanded) {
            Log.d("AmazonBannerCustomEvent", "Ad is expanded and will not load");
            this.mAdListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        // Destroys the previous view first, so each instance holds at most one AdLayout.
        if (this.mAmazonAdView != null) {
            this.mAmazonAdView.destroy();
            this.mAmazonAdView = null;
        }
        this.mAdListener = customEventBannerListener;
        String key = serverExtras.get("key");
        Log.d("AmazonBannerCustomEvent", "Amazon key=" + key);
        // A missing or empty key reports no fill and skips registration entirely.
        if (key == null || key.length() == 0) {
            Log.e("AmazonBannerCustomEvent", "No Amazon App Key was specified!");
            this.mAdListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        Log.d("AmazonBannerCustomEvent", "Loading Amazon App Key " + key);
        appKey = key;
        AdRegistration.setAppKey(appKey);
        if (testing) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }
        if (context instanceof Activity) {
            this.mAmazonAdView = new AdLayout((Activity) context, adSize);
            float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
            // Converts the dp ad size to pixels, truncating: 320x50 at density 2.0 becomes
            // 640x100, and at density 1.5 becomes 480x75.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (adSize.getWidth() * density), (int) (density * adSize.getHeight()), 81);
            this.mAmazonAdView.setLayoutParams(layoutParams);
            this.mAmazonAdView.setListener(this);
            this.mAmazonAdView.loadAd(new AdTargetingOptions());
            return;
        }
        // AdLayout needs an Activity, so any other context reports an internal error and creates
        // no view.
        this.mAdListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void onInvalidate() {
        Log.d("AmazonBannerCustomEvent", "Amazon Ad invalidated.");
        if (this.mAmazonAdView != null) {
            this.mAmazonAdView.destroy();
            this.mAmazonAdView = null;
        }
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        Log.d("AmazonBannerCustomEvent", "Amazon Ad Collapsed.");
        this.isExpanded = false;
        if (this.mAdListener != null) {
            this.mAdListener.onBannerCollapsed();
        }
        // A collapse both clears the expanded state and destroys the view, so the next load builds
        // a new AdLayout.
        onInvalidate();
    }

    @Override
    public void onAdDismissed(Ad ad) {
        // A dismissal is only logged and is not passed to the MoPub listener.
        Log.e("AmazonBannerCustomEvent", "Amazon Ad dismissed.");
    }

    @Override
    public void onAdExpanded(Ad ad) {
        Log.d("AmazonBannerCustomEvent", "Amazon Ad Expanded.");
        this.isExpanded = true;
        if (this.mAdListener != null) {
            this.mAdListener.onBannerExpanded();
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        Log.e("AmazonBannerCustomEvent", "Failed to load Amazon ad: (" + error.getCode() + ") " + error.getMessage());
        if (this.mAdListener != null) {
            this.mAdListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("AmazonBannerCustomEvent", "Amazon Ad Loaded successfully.");
        if (this.mAdListener != null) {
            // Passes the callback's ad, cast to AdLayout, to MoPub as the banner view to display.
            this.mAdListener.onBannerLoaded((AdLayout) ad);
        }
    }
}
