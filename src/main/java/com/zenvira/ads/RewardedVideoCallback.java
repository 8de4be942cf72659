/*
 * Receives every MoPub rewarded video event for the activity. Each callback only writes a log
 * line: none grants a reward and none reloads, so the next video is requested through
 * _loadRewardedAdInterstitial.
 */
package com.zenvira.ads;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.zenvira.library.Log;

import java.util.Set;

class RewardedVideoCallback implements MoPubRewardedVideoListener {

    final AdActivity activity;

    RewardedVideoCallback(final AdActivity adActivity) {
        this.activity = adActivity;
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        Log.d(AdActivity.TAG, "Java::onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        Log.d(AdActivity.TAG, "Java::onRewardedVideoClosed");
    }

    @Override
    public void onRewardedVideoCompleted(Set adUnitIds, MoPubReward moPubReward) {
        // The set of ad unit ids and the earned reward are received here but only the event name
        // is logged.
        Log.d(AdActivity.TAG, "Java::onRewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        Log.d(AdActivity.TAG, "Java::onRewardedVideoLoadSuccess");
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode) {
        // This is the only callback that logs its ad unit and error code; the playback error below
        // logs just the event name.
        Log.d(AdActivity.TAG, "Java::onRewardedVideoLoadFailure - " + adUnitId + " - " + moPubErrorCode.toString());
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode) {
        Log.d(AdActivity.TAG, "Java::onRewardedVideoPlaybackError");
    }
}
