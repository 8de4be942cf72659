/*
 * Connects the base activity's ad hooks to MoPub banners, interstitials and rewarded video, and
 * forwards each lifecycle event to MoPub. Banner and interstitial work runs as Runnable tasks on
 * the UI thread. Those tasks, and the listeners they attach, read and replace the static
 * interstitial, bannerView and bannerContainer fields, so all of them share one set of ad state.
 * Interstitials need _initAdInterstitial before any load or show. Rewarded video uses MoPub's
 * global calls with one fixed ad unit string and needs no setup beyond onCreate.
 */
package com.zenvira.ads;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubView;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

public class AdActivity extends CoreActivity {

    /**
     * Log tag shared by every task and listener in this package.
     */
    static final String TAG = AdActivity.class.getSimpleName();

    /**
     * MoPub Activity
     */

    private MoPubRewardedVideoListener rewardedVideoListener;
    /**
     * Static so the creation, load and show tasks and InterstitialListener can reach it; null
     * means not yet created, or creation or loading threw.
     */
    static MoPubInterstitial interstitial;
    /**
     * Null whenever no banner exists; ShowBannerTask builds a new one in that case, and hide,
     * resume and destroy all set it back to null.
     */
    static MoPubView bannerView;
    /**
     * Created with the first banner of each activity and cleared in onDestroy, so later banners
     * reuse the container added to the current content view.
     */
    static RelativeLayout bannerContainer;

    /**
     * State Methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Rewarded Video Support
        MoPub.initializeRewardedVideo(this);

        // onCreate event
        MoPub.onCreate(this);

        // Rewarded Video Callback
        rewardedVideoListener = new RewardedVideoCallback(this);
        // Registered once with MoPub, so callbacks for every rewarded load and show arrive at this
        // single RewardedVideoCallback.
        MoPub.setRewardedVideoListener(rewardedVideoListener);

        // The version shown is a fixed string in the log message and is not read from the library.
        Log.d(TAG, "MoPub Version 4.10.0");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Java::onResume");
        // Any banner is destroyed on every resume, so the game must call _showAdBanner again to
        // get one. bannerContainer is kept, so the new banner goes into the same container.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        MoPub.onResume(this);
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "Java::onDestroy");
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        // The interstitial is destroyed here as well, so a recreated activity must run
        // _initAdInterstitial again before loading.
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        // Clearing the container makes the next activity's first banner add a fresh container to
        // its own content view.
        bannerContainer = null;
        MoPub.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MoPub.onBackPressed(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MoPub.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Activity Methods
     */

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    /**
     * Ad Methods
     */

    @Override
    protected void _initTracking() {
        Log.d(TAG, "Java::initConversionTrack - Disabled");
    }

    @Override
    protected void _initAdInterstitial(String adId) {
        Log.d(TAG, "Java::initAdInterstitial " + adId);
        // If called off the UI thread, creation is only posted, so a load or show made right after
        // may still find interstitial null and report it as not configured.
        mContext.runOnUiThread(new CreateInterstitialTask(this, adId));
    }

    @Override
    protected void _loadAdInterstitial() {
        // Loads only when no ad is ready, which keeps an already loaded ad from being replaced.
        if (interstitial != null) {
            if (!interstitial.isReady()) {
                Log.d(TAG, "Java::loadAdInterstitial - loading ad");
                mContext.runOnUiThread(new LoadInterstitialTask(this));
            } else {
                Log.d(TAG, "Java::loadAdInterstitial - already loaded");
            }
        } else {
            Log.e(TAG, "Java::loadAdInterstitial - not configured");
        }
    }

    @Override
    protected void _loadRewardedAdInterstitial() {
        // Loads only when MoPub holds no ready video for the fixed ad unit string.
        if (!_haveRewardedAdInterstitial()) {
            Log.d(TAG, "Java::loadRewardedAdInterstitial - loading ad");
            MoPub.loadRewardedVideo("AD_UNIT_ID");
        } else {
            Log.d(TAG, "Java::loadRewardedAdInterstitial - already loaded");
        }
    }

    @Override
    protected boolean _haveAdInterstitial() {
        boolean result = false;
        if (interstitial != null) {
            // Returns false both when no ad is ready and when no interstitial exists.
            result = interstitial.isReady();
        } else {
            Log.d(TAG, "Java::haveAdInterstitial - not configured");
        }
        return result;
    }

    @Override
    protected boolean _haveRewardedAdInterstitial() {
        Log.d(TAG, "Java::haveRewardedAdInterstitial");
        return MoPub.hasRewardedVideo("AD_UNIT_ID");
    }

    @Override
    protected boolean _showAdInterstitial() {
        boolean result = false;
        if (interstitial != null) {
            if (interstitial.isReady()) {
                // true means the show task was queued, not that the ad has appeared;
                // ShowInterstitialTask logs any failure.
                mContext.runOnUiThread(new ShowInterstitialTask(this));
                result = true;
            } else {
                Log.d(TAG, "Java::showAdInterstitial - Ad not ready so reloading");
                // When the ad isn't ready it asks for a load and returns false, so the caller has
                // to try showing again later.
                loadAdInterstitial();
            }
        } else {
            Log.d(TAG, "Java::showAdInterstitial - not configured");
        }
        return result;
    }

    @Override
    protected void _showRewardedAdInterstitial() {
        Log.d(TAG, "Java::showRewardedAdInterstitial");
        MoPub.showRewardedVideo("AD_UNIT_ID");
    }

    @Override
    protected void _showAdBanner(String adId) {
        Log.d(TAG, "Java::showBannerAd " + adId);
        mContext.runOnUiThread(new ShowBannerTask(this, adId));
    }

    @Override
    protected void _hideAdBanner() {
        Log.d(TAG, "Java::hideBanner");
        if (bannerView != null) {
            // No task is queued without a banner, so hiding twice does nothing.
            mContext.runOnUiThread(new HideBannerTask(this));
        }
    }

    @Override
    protected void _setAdPaused(boolean pause) {
        if (bannerView != null) {
            Log.d(TAG, "Java::setAdPaused - " + pause);
            // Pausing only stops autorefresh; the current ad stays on screen. ShowBannerTask turns
            // autorefresh back on whenever it shows an existing banner.
            bannerView.setAutorefreshEnabled(!pause);
        }
    }

    @Override
    protected boolean _isAdPaused() {
        boolean result = false;
        if (bannerView != null) {
            Log.d(TAG, "Java::isAdPaused");
            // Paused is defined as autorefresh being off; with no banner the result is false.
            result = !bannerView.getAutorefreshEnabled();
        }
        return result;
    }

    @Override
    protected float _getAdHeight() {
        // Height in pixels of the banner view. It is 0 when there is no banner, and also before
        // the view has been laid out.
        return bannerView != null ? bannerView.getHeight() : 0;
    }
}
