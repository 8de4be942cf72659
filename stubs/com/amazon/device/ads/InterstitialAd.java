// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.InterstitialAd: loadAd gets a placeholder
// ad; showAd puts it over the screen until it is closed, which reports the dismissal; a tap on
// it opens (expands) the ad.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;

public class InterstitialAd implements Ad {

    private final Activity activity;
    private AdListener listener;
    private boolean loading;
    private boolean ready;
    private Dialog shown;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener l) {
        listener = l;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShowing() {
        return shown != null;
    }

    /** False when the request was not started (one is loading or the ad is showing). */
    public boolean loadAd() {
        if (loading || shown != null) return false;
        loading = true;
        AdRegistration.request(this, error -> {
            loading = false;
            ready = error == null;
            if (ready) listener.onAdLoaded(this, new AdProperties());
            else listener.onAdFailedToLoad(this, error);
        });
        return true;
    }

    /** False when no ad is loaded. */
    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        shown = AdRegistration.overlay(activity, v -> listener.onAdExpanded(this), d -> {
            shown = null;
            listener.onAdDismissed(this);
        });
        return true;
    }
}
