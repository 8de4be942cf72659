// Stand-in for MoPub 4.10's com.mopub.mobileads.MoPubView: a banner. loadAd fills it with a
// placeholder ad for its ad unit (an empty ad unit id fails) and, while auto refresh is on,
// loads a new one every REFRESH_MS; destroy removes it from its parent.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private static final long REFRESH_MS = 60000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private BannerAdListener listener;
    private String adUnitId;
    private String response;
    private boolean testing;
    private boolean autorefresh = true;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setTesting(boolean on) {
        testing = on;
    }

    public void setBannerAdListener(BannerAdListener l) {
        listener = l;
    }

    /** The ad last served, null when none was. */
    public String getResponseString() {
        return response;
    }

    public boolean getAutorefreshEnabled() {
        return autorefresh;
    }

    public void setAutorefreshEnabled(boolean on) {
        autorefresh = on;
        main.removeCallbacks(refresh);
        if (on && response != null) {
            main.postDelayed(refresh, REFRESH_MS);
        }
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                response = null;
                if (listener != null) listener.onBannerFailed(this, MoPubErrorCode.INTERNAL_ERROR);
                return;
            }
            TextView ad = Placeholder.view(getContext(), testing, v -> {
                if (listener != null) listener.onBannerClicked(this);
            });
            removeAllViews();
            addView(ad);
            response = ad.getText().toString();
            if (listener != null) listener.onBannerLoaded(this);
            if (autorefresh) main.postDelayed(refresh, REFRESH_MS);
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        removeAllViews();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
