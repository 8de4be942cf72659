/*
 * Adapts Amazon's InterstitialAd to the MoPub custom-event interstitial contract. loadInterstitial
 * stores the MoPub listener, checks the server's "key", registers it, and starts a load on a new
 * InterstitialAd; showInterstitial shows it later. Amazon's AdListener callbacks pass loaded,
 * failed, dismissed and expanded events to the stored listener, and an expansion is reported as a
 * click.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;

import java.util.Map;

public class AmazonInterstitialAdapter extends CustomEventInterstitial implements AdListener {
    public static final String TAG = "AmazonInterstitialAdapter";
    /**
     * Static and shared by all instances; each accepted key overwrites it.
     */
    public static String APP_KEY = "";
    /**
     * Applied at every load, so a false value also switches logging and testing back off.
     */
    public static boolean TESTING = false;
    private InterstitialAd mInterstitial;
    private CustomEventInterstitialListener mListener;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.mListener = customEventInterstitialListener;
        // A new load starts only when no interstitial exists or the current one is neither showing
        // nor loading; any other case falls through to the no-fill failure below.
        if (this.mInterstitial == null || (!this.mInterstitial.isShowing() && !this.mInterstitial.isLoading())) {
            String key = serverExtras.get("key");
            if (key == null || key.length() == 0) {
                Log.e("AmazonInterstitialAdapter", "No Amazon App Key was specified!");
                this.mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                return;
            }
            Log.d("AmazonInterstitialAdapter", "Loading Amazon App Key " + key);
            APP_KEY = key;
            AdRegistration.setAppKey(APP_KEY);
            AdRegistration.enableLogging(TESTING);
            AdRegistration.enableTesting(TESTING);
            // A context that is not an Activity throws ClassCastException here.
            this.mInterstitial = new InterstitialAd((Activity) context);
            this.mInterstitial.setListener(this);
            // A false return fails at once; a true return means the result arrives later through
            // onAdLoaded or onAdFailedToLoad.
            if (!this.mInterstitial.loadAd()) {
                this.mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                return;
            }
            return;
        }
        Log.d("AmazonInterstitialAdapter", "Amazon interstitial is already loading or is showing...failing");
        this.mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    protected void showInterstitial() {
        // The shown event is reported only when showAd returns true; a false result or a null
        // interstitial reports nothing to MoPub.
        if (this.mInterstitial != null && this.mInterstitial.showAd()) {
            Log.d("AmazonInterstitialAdapter", "Amazon interstitial shown.");
            this.mListener.onInterstitialShown();
        }
    }

    @Override
    protected void onInvalidate() {
        // Dropping the reference lets the next load build a new interstitial; the stored listener
        // is kept.
        this.mInterstitial = null;
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        // A collapse is only logged and is not passed to MoPub.
        Log.d("AmazonInterstitialAdapter", "Amazon interstitial collapsed.");
    }

    @Override
    public void onAdDismissed(Ad ad) {
        Log.d("AmazonInterstitialAdapter", "Amazon interstitial dismissed.");
        if (this.mListener != null) {
            this.mListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onAdExpanded(Ad ad) {
        Log.d("AmazonInterstitialAdapter", "Amazon interstitial expanded.");
        if (this.mListener != null) {
            // Amazon's expansion is reported to MoPub as a click.
            this.mListener.onInterstitialClicked();
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        Log.e("AmazonInterstitialAdapter", "Failed to load Amazon interstitial: (" + error.getCode() + ") " + error.getMessage());
        if (this.mListener != null) {
            this.mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("AmazonInterstitialAdapter", "Amazon interstitial Loaded successfully.");
        if (this.mListener != null) {
            this.mListener.onInterstitialLoaded();
        }
    }
}
