/*
 * Tests the ad bridge through CoreActivity's static calls after start(), whose second argument is
 * a comma-separated settings list (analytics, interstitial, tablet, adsTop, testing). AdActivity
 * keeps its banner container, banner view and interstitial in static fields, so resetAds clears
 * them, together with the Amazon banner statics, before each test. Outcomes are read from the
 * views, from ShadowDialog and from log lines: logged() filters a tag's lines by prefix, and
 * events() turns CoreActivity's sendGAEvent lines into the analytics events sent. idle() must run
 * before posted loads and callbacks take effect.
 */
package com.zenvira.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdSize;
import com.mopub.common.MoPub;
import com.mopub.mobileads.AmazonBannerCustomEvent;
import com.mopub.mobileads.MoPubView;
import com.zenvira.compulsive.CompulsiveTestBase;
import com.zenvira.library.CoreActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The bridge's ad calls, made as the C++ game makes them, after the program's start. */
public class AdsTest extends CompulsiveTestBase {

    /**
     * Turns analytics on with an analytics id; the trailing comma lets a test append more
     * settings.
     */
    static final String ANALYTICS = "analytics,analyticsId=UA-1-1,";

    @Before
    public void resetAds() {
        // Static fields outlive the activity and the test, so without this a test would start with
        // the previous test's banner or interstitial.
        AdActivity.bannerContainer = null;
        AdActivity.bannerView = null;
        AdActivity.interstitial = null;
        AmazonBannerCustomEvent.testing = false;
        AmazonBannerCustomEvent.adSize = AdSize.SIZE_320x50;
    }

    /** Log lines of a tag that start with prefix, less the prefix. */
    static List<String> logged(String tag, String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only lines starting with the prefix count, and the prefix is cut off, so assertions
            // compare just the remainder.
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines;
    }

    /** The analytics events sent, as "category=… action=…". */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        // The label is dropped so the expected events depend only on category and action.
        for (String line : logged("CoreActivity", "Java::sendGAEvent - ")) events.add(line.replaceAll(" label=.*", ""));
        return events;
    }

    static String text(View ad) {
        // The fake ad's first child is a TextView whose text tells a normal ad ("Ad") from a test
        // ad ("Test Ad").
        return ((TextView) ((ViewGroup) ad).getChildAt(0)).getText().toString();
    }

    @Test
    public void interstitialLoadsShowsUntilClosedAndReloads() {
        // The "interstitial" setting makes activateApp load the ad; once shown, haveAdInterstitial
        // turns false, a click leaves the dialog up, and back closes it and loads the next one, so
        // haveAdInterstitial is true again. Only one impression and one click event are sent.
        start("", ANALYTICS + "interstitial");
        CoreActivity.initAdInterstitial("interstitial-unit");
        CoreActivity.activateApp();
        idle();
        assertTrue(CoreActivity.haveAdInterstitial());

        assertTrue(CoreActivity.showAdInterstitial());
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        View content = ad.findViewById(android.R.id.content);
        assertEquals("Ad", text(content));
        assertFalse(CoreActivity.haveAdInterstitial());
        ((ViewGroup) content).getChildAt(0).performClick();
        idle();
        assertTrue(ad.isShowing());

        ad.onBackPressed();
        idle();
        assertFalse(ad.isShowing());
        assertTrue(CoreActivity.haveAdInterstitial());
        assertEquals(List.of("category=ad_interstitial action=impression", "category=ad_interstitial action=click"), events());
    }

    @Test
    public void interstitialNotConfiguredNotAskedForNotReady() {
        // Without the "interstitial" setting, showing before init logs "not configured", and
        // activateApp loads nothing, so no ad after idle. The next show logs "Ad not ready so
        // reloading" and returns false; that reload is the single "loading ad" line, and the
        // explicit load after it logs "already loaded". No dialog is ever shown.
        start("", "");
        assertFalse(CoreActivity.showAdInterstitial());
        CoreActivity.initAdInterstitial("interstitial-unit");
        CoreActivity.activateApp();
        idle();
        assertFalse(CoreActivity.haveAdInterstitial());

        assertFalse(CoreActivity.showAdInterstitial());
        idle();
        assertTrue(CoreActivity.haveAdInterstitial());
        CoreActivity.loadAdInterstitial();
        assertEquals(List.of("not configured", "Ad not ready so reloading"), logged("AdActivity", "Java::showAdInterstitial - "));
        assertEquals(List.of("loading ad", "already loaded"), logged("AdActivity", "Java::loadAdInterstitial - "));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerShowsPausesShowsAgainAndHides() {
        start("", ANALYTICS);
        // The height stays 0 until a banner is shown; a 320x50 banner then reports 50, aligned to
        // the bottom.
        assertEquals(0, CoreActivity.getAdHeight(), 0);
        CoreActivity.showAdBanner("banner-unit");
        idle();
        MoPubView banner = AdActivity.bannerView;
        assertEquals("Ad", text(banner));
        assertEquals(View.VISIBLE, banner.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(50, CoreActivity.getAdHeight(), 0);

        // Showing the same unit again reuses the view, makes it visible and clears the pause.
        // After hideAdBanner detaches it and the height is back to 0, setAdPaused(true) no longer
        // sticks. The second show sends no second impression event.
        CoreActivity.setAdPaused(true);
        assertTrue(CoreActivity.isAdPaused());
        banner.setVisibility(View.INVISIBLE);
        CoreActivity.showAdBanner("banner-unit");
        assertSame(banner, AdActivity.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(CoreActivity.isAdPaused());

        CoreActivity.hideAdBanner();
        idle();
        assertNull(banner.getParent());
        assertEquals(0, CoreActivity.getAdHeight(), 0);
        CoreActivity.setAdPaused(true);
        assertFalse(CoreActivity.isAdPaused());
        assertEquals(List.of("category=ad_banner action=impression"), events());
    }

    @Test
    public void bannerShowsOnTheGameOpenedAgain() {
        start("", "");
        CoreActivity.showAdBanner("banner-1");
        idle();
        // The first activity is destroyed and a new one started; the static container must be
        // moved onto the new activity's content view for the banner to show there.
        controller.pause().stop().destroy();
        start("", "");
        CoreActivity.showAdBanner("banner-2");
        idle();
        assertSame(activity.findViewById(android.R.id.content), AdActivity.bannerContainer.getParent());
        assertEquals(50, CoreActivity.getAdHeight(), 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tabletTestingBannerAtTopIsDestroyedOnResume() {
        // Under xhdpi (density 2) the tablet setting picks the 728x90 size: 728 × 2 = 1456 wide,
        // 90 × 2 = 180 high. adsTop aligns it to the top, and testing shows "Test Ad" and sets the
        // Amazon testing flag.
        start("", "tablet,adsTop,testing");
        CoreActivity.showAdBanner("banner-unit");
        idle();
        MoPubView banner = AdActivity.bannerView;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(1456, params.width);
        assertEquals(180, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals("Test Ad", text(banner));
        assertSame(AdSize.SIZE_728x90, AmazonBannerCustomEvent.adSize);
        assertTrue(AmazonBannerCustomEvent.testing);

        // Resuming destroys the banner view and detaches it; the next show builds a new view in
        // the same container, which then holds exactly one child.
        controller.pause().resume();
        assertNull(AdActivity.bannerView);
        assertNull(banner.getParent());
        CoreActivity.showAdBanner("banner-unit");
        assertSame(AdActivity.bannerContainer, AdActivity.bannerView.getParent());
        assertEquals(1, AdActivity.bannerContainer.getChildCount());
    }

    @Test
    public void adsWithoutAdUnitFail() {
        start("", ANALYTICS + "interstitial");
        // An empty ad unit makes both ads fail: no interstitial, the banner view stays invisible,
        // and a failure event is sent for each.
        CoreActivity.initAdInterstitial("");
        CoreActivity.activateApp();
        CoreActivity.showAdBanner("");
        idle();
        assertFalse(CoreActivity.haveAdInterstitial());
        assertEquals(View.INVISIBLE, AdActivity.bannerView.getVisibility());
        assertEquals(List.of("category=ad_interstitial action=failure", "category=ad_banner action=failure"), events());

        CoreActivity.showRewardedAdInterstitial();
        // With no rewarded video loaded, showing it logs only PlaybackError after the
        // onRewardedVideo prefix.
        assertEquals(List.of("PlaybackError"), logged("AdActivity", "Java::onRewardedVideo"));
    }

    @Test
    public void rewardedVideoLoadsAndPlaysToItsEnd() {
        start("", "");
        assertFalse(CoreActivity.haveRewardedAdInterstitial());
        // The first load logs "loading ad" and, after idle, the video is ready; a second load logs
        // "already loaded" without loading again.
        CoreActivity.loadRewardedAdInterstitial();
        idle();
        assertTrue(CoreActivity.haveRewardedAdInterstitial());
        CoreActivity.loadRewardedAdInterstitial();
        assertEquals(List.of("loading ad", "already loaded"), logged("AdActivity", "Java::loadRewardedAdInterstitial - "));

        CoreActivity.showRewardedAdInterstitial();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        // Advancing the main looper clock by the video's length plays it to the end, so the dialog
        // closes, the video is used up, and the callbacks run LoadSuccess, Started, Completed,
        // Closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MoPub.VIDEO_MS));
        assertFalse(video.isShowing());
        assertFalse(CoreActivity.haveRewardedAdInterstitial());
        assertEquals(List.of("LoadSuccess", "Started", "Completed", "Closed"), logged("AdActivity", "Java::onRewardedVideo"));
    }
}
