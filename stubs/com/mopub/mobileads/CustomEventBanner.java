// Stand-in for MoPub 4.10's com.mopub.mobileads.CustomEventBanner: the base of a banner adapter
// that MoPub's mediation loads by class name (the stand-in does no mediation: a caller creates
// the event and calls loadBanner with the network's server extras and a listener).
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);
        void onBannerFailed(MoPubErrorCode errorCode);
        void onBannerExpanded();
        void onBannerCollapsed();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();
}
