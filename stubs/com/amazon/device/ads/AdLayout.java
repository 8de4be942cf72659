// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdLayout: a banner. loadAd fills it
// with a placeholder ad; a tap expands the ad over the screen until it is closed, which
// collapses it; destroy removes it from its parent.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

    private final Activity activity;
    private AdListener listener;
    private boolean loading;
    private Dialog expanded;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        this.activity = activity;
    }

    public void setListener(AdListener l) {
        listener = l;
    }

    /** False when the request was not started (one is loading or the ad is expanded). */
    public boolean loadAd(AdTargetingOptions options) {
        if (loading || expanded != null) return false;
        loading = true;
        AdRegistration.request(this, error -> {
            loading = false;
            if (listener == null) return; // destroyed
            if (error != null) {
                listener.onAdFailedToLoad(this, error);
                return;
            }
            removeAllViews();
            addView(AdRegistration.placeholder(activity, v -> expand()));
            listener.onAdLoaded(this, new AdProperties());
        });
        return true;
    }

    private void expand() {
        expanded = AdRegistration.overlay(activity, null, d -> {
            expanded = null;
            if (listener != null) listener.onAdCollapsed(this);
        });
        listener.onAdExpanded(this);
    }

    public void destroy() {
        listener = null;
        if (expanded != null) expanded.dismiss();
        removeAllViews();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
