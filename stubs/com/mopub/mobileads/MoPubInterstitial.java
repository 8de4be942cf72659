// Stand-in for MoPub 4.10's com.mopub.mobileads.MoPubInterstitial: load gets a placeholder ad
// for the ad unit (an empty ad unit id fails); show puts it over the screen until it is closed,
// which reports the dismissal.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    private Dialog shown;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener l) {
        listener = l;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        Placeholder.later(() -> {
            if (listener == null) return; // destroyed
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onInterstitialFailed(this, MoPubErrorCode.INTERNAL_ERROR);
            } else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        }, 0);
    }

    public boolean show() {
        if (!ready || shown != null) return false;
        ready = false;
        shown = Placeholder.show(activity, Placeholder.view(activity, false, v -> listener.onInterstitialClicked(this)), d -> {
            shown = null;
            if (listener != null) listener.onInterstitialDismissed(this);
        });
        listener.onInterstitialShown(this);
        return true;
    }

    public void destroy() {
        listener = null;
        ready = false;
        if (shown != null) shown.dismiss();
    }
}
