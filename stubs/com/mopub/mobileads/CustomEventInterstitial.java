// Stand-in for MoPub 4.10's com.mopub.mobileads.CustomEventInterstitial: the base of an
// interstitial adapter that MoPub's mediation loads by class name (the stand-in does no
// mediation: a caller creates the event and calls loadInterstitial and showInterstitial).
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(MoPubErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
