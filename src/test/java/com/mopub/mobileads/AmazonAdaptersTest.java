/*
 * Drives the banner and interstitial custom events directly under Robolectric, with this class as
 * both listeners. Each callback appends a short string to one list, and every test ends by
 * comparing that list with the exact order expected. Results are posted to the main looper, so
 * each test calls idle() before reading them. Static settings on AmazonBannerCustomEvent are reset
 * before every test because they outlive a single test.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Amazon custom events, with the test doing MoPub's part: it creates the event and loads it
 * with the server extra "key", listening as MoPub would.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAdaptersTest implements CustomEventBanner.CustomEventBannerListener, CustomEventInterstitial.CustomEventInterstitialListener {

    /**
     * Shared by banner and interstitial callbacks, so "loaded" or "failed X" can come from either
     * kind; a failure carries its MoPubErrorCode name.
     */
    final List<String> heard = new ArrayList<>();
    View banner;
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both are static and can be changed by other tests (AdsTest sets testing and a 728x90
        // size), so each test starts from testing off and the 320x50 size.
        AmazonBannerCustomEvent.testing = false;
        AmazonBannerCustomEvent.adSize = AdSize.SIZE_320x50;
    }

    static Map<String, String> key(String key) {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("key", key);
        return serverExtras;
    }

    /**
     * Runs the tasks posted to the main looper; until then no load result reaches the listener.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsAndWhileExpandedWillNotLoad() {
        AmazonBannerCustomEvent event = new AmazonBannerCustomEvent();
        event.loadBanner(activity, this, new HashMap<>(), key("amazon-app-key"));
        idle();
        View ad = ((ViewGroup) banner).getChildAt(0);
        assertEquals("Ad", ((TextView) ad).getText().toString());
        // The 320x50 size gives a layout width of 320.
        assertEquals(320, banner.getLayoutParams().width);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);

        // Clicking the ad expands it ("expanded"), and a load made while expanded fails with
        // NETWORK_NO_FILL yet leaves the shown banner attached; pressing back on the expanded
        // dialog collapses it and detaches the banner.
        ad.performClick();
        event.loadBanner(activity, this, new HashMap<>(), key("amazon-app-key"));
        idle();
        assertNotNull(banner.getParent());
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertNull(banner.getParent());
        assertEquals(List.of("loaded", "expanded", "failed NETWORK_NO_FILL", "collapsed"), heard);
    }

    @Test
    public void bannerWithoutKeyOrActivityFails() {
        AmazonBannerCustomEvent event = new AmazonBannerCustomEvent();
        // An empty server-extras map (no "key") fails with NETWORK_NO_FILL; a key with the
        // application context instead of an activity fails with INTERNAL_ERROR.
        event.loadBanner(activity, this, new HashMap<>(), new HashMap<>());
        event.loadBanner(activity.getApplicationContext(), this, new HashMap<>(), key("amazon-app-key"));
        idle();
        assertEquals(List.of("failed NETWORK_NO_FILL", "failed INTERNAL_ERROR"), heard);
    }

    @Test
    public void busyInterstitialFailsAndShownOneStaysUntilClosed() {
        AmazonInterstitialAdapter adapter = new AmazonInterstitialAdapter();
        adapter.loadInterstitial(activity, this, new HashMap<>(), key("amazon-app-key"));
        // The second load comes before idle, while the first is still pending, so its
        // NETWORK_NO_FILL is heard before the first load's "loaded".
        adapter.loadInterstitial(activity, this, new HashMap<>(), key("amazon-app-key"));
        idle();
        adapter.showInterstitial();
        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A load made while the interstitial is on screen fails with NETWORK_NO_FILL and leaves
        // the dialog showing; only back dismisses it.
        adapter.loadInterstitial(activity, this, new HashMap<>(), key("amazon-app-key"));
        idle();
        assertEquals(true, ad.isShowing());

        ad.onBackPressed();
        idle();
        assertEquals(List.of("failed NETWORK_NO_FILL", "loaded", "shown", "clicked", "failed NETWORK_NO_FILL", "dismissed"), heard);
    }

    @Test
    public void interstitialWithoutKeyOrActivityFails() {
        AmazonInterstitialAdapter adapter = new AmazonInterstitialAdapter();
        adapter.loadInterstitial(activity, this, new HashMap<>(), new HashMap<>());
        assertEquals(List.of("failed NETWORK_NO_FILL"), heard);
        // Without a key the load reports NETWORK_NO_FILL; with the application context the call
        // throws ClassCastException, which the assertion requires.
        assertThrows(ClassCastException.class, () -> adapter.loadInterstitial(activity.getApplicationContext(), this, new HashMap<>(), key("amazon-app-key")));
    }

    @Override
    public void onBannerLoaded(View bannerView) {
        // Kept so the banner test can read the ad view, check its width and attach it to the
        // activity's content.
        banner = bannerView;
        heard.add("loaded");
    }

    @Override
    public void onBannerFailed(MoPubErrorCode errorCode) {
        heard.add("failed " + errorCode);
    }

    @Override
    public void onBannerExpanded() {
        heard.add("expanded");
    }

    @Override
    public void onBannerCollapsed() {
        heard.add("collapsed");
    }

    @Override
    public void onInterstitialLoaded() {
        heard.add("loaded");
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode) {
        heard.add("failed " + errorCode);
    }

    @Override
    public void onInterstitialShown() {
        heard.add("shown");
    }

    @Override
    public void onInterstitialClicked() {
        heard.add("clicked");
    }

    @Override
    public void onInterstitialDismissed() {
        heard.add("dismissed");
    }
}
