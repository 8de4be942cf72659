// Stand-in for MoPub 4.10's com.mopub.common.MoPub: the activity lifecycle calls and rewarded
// video. A video loads for any ad unit id (an empty one fails); a loaded video that is shown
// plays over the screen to its end: started, completed with its reward, closed.
package com.mopub.common;

import android.app.Activity;
import android.app.Dialog;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.Placeholder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPub {

    /** How long a video plays. */
    public static final long VIDEO_MS = 15000;

    private static Activity activity;
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<>();

    public static void initializeRewardedVideo(Activity a) {
        activity = a;
        loaded.clear();
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener l) {
        listener = l;
    }

    public static void loadRewardedVideo(String adUnitId) {
        Placeholder.later(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.INTERNAL_ERROR);
            } else {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }, 0);
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        if (activity == null || !loaded.remove(adUnitId)) {
            listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        Dialog video = Placeholder.show(activity, Placeholder.view(activity, false, null), null);
        video.setCancelable(false);
        listener.onRewardedVideoStarted(adUnitId);
        Placeholder.later(() -> {
            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
            video.dismiss();
            listener.onRewardedVideoClosed(adUnitId);
        }, VIDEO_MS);
    }

    public static void onCreate(Activity a) {
    }

    public static void onStart(Activity a) {
    }

    public static void onRestart(Activity a) {
    }

    public static void onResume(Activity a) {
    }

    public static void onPause(Activity a) {
    }

    public static void onStop(Activity a) {
    }

    public static void onBackPressed(Activity a) {
    }

    public static void onDestroy(Activity a) {
        if (activity == a) {
            activity = null;
        }
    }
}
