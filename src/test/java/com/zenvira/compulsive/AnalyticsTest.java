/*
 * Tests CoreActivity's analytics calls by reading back the hits recorded for the tracker id UA-1,
 * which start() sets up through the "analytics,analyticsId=UA-1" settings. Before each test,
 * reset() saves the default uncaught-exception handler, clears CoreActivity's static tracker
 * through reflection and empties the hit list, so no test sees another's tracker or hits.
 * restore() puts the saved handler back, since setting up analytics can replace it.
 */
package com.zenvira.compulsive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.f;
import com.zenvira.library.CoreActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AnalyticsTest extends CompulsiveTestBase {

    /**
     * The process-wide default handler from before the test, restored afterwards and compared in
     * the last test.
     */
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void reset() throws Exception {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // The tracker is a private static field; left set, a later start would reuse it and the
        // not-set-up test could not show that nothing is sent.
        Field tracker = CoreActivity.class.getDeclaredField("mGATracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        hits().clear();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * The list every assertion reads; reset() clears it, so indexes start at 0 in each test.
     */
    private static List<Map<String, String>> hits() {
        return f.a(RuntimeEnvironment.getApplication()).a("UA-1").sentHits();
    }

    @Test
    public void initAppReportsAnUncaughtExceptionBeforeThePreviousHandler() {
        final List<String> seen = new ArrayList<String>();
        // Installed before start so that the handler analytics installs wraps this one; "after 1
        // hit" proves the exception hit is sent before this previous handler runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                seen.add(ex.getMessage() + " after " + hits().size() + " hit");
            }
        });
        start("", "analytics,analyticsId=UA-1");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertEquals("[boom after 1 hit]", seen.toString());
        Map<String, String> hit = hits().get(0);
        assertEquals("exception", hit.get("type"));
        assertTrue(hit.get("description").contains("boom"));
        assertEquals("UA-1", hit.get("trackerId"));
        // Without the "ads" setting, advertising id collection is off; the next test shows "ads"
        // turns it on.
        assertEquals("false", hit.get("adIdCollection"));
    }

    @Test
    public void adsParamTurnsOnAdvertisingIdCollection() {
        start("", "analytics,analyticsId=UA-1,ads");
        CoreActivity.sendGAView("menu");
        assertEquals("true", hits().get(0).get("adIdCollection"));
    }

    @Test
    public void sendGAEventWithAndWithoutValue() {
        start("", "analytics,analyticsId=UA-1");
        // The four-argument form sends its value (120); the three-argument form sends a value of
        // 0.
        CoreActivity.sendGAEvent("level", "won", "3", 120);
        CoreActivity.sendGAEvent("level", "lost", "4");

        assertEquals(2, hits().size());
        Map<String, String> first = hits().get(0);
        assertEquals("event", first.get("type"));
        assertEquals("level", first.get("category"));
        assertEquals("won", first.get("action"));
        assertEquals("3", first.get("label"));
        assertEquals("120", first.get("value"));
        assertEquals("lost", hits().get(1).get("action"));
        assertEquals("0", hits().get(1).get("value"));
    }

    @Test
    public void sendGAViewSendsAScreenViewOfThatScreen() {
        start("", "analytics,analyticsId=UA-1");
        CoreActivity.sendGAView("shop");
        // The screen name set by sendGAView stays on later hits, so the following event also
        // carries "shop".
        CoreActivity.sendGAEvent("shop", "open", "");

        assertEquals("screenview", hits().get(0).get("type"));
        assertEquals("shop", hits().get(0).get("screenName"));
        assertEquals("shop", hits().get(1).get("screenName"));
    }

    @Test
    public void sendGAMarketPurchaseSendsTransactionAndItemWithTheStore() {
        start("", "analytics,analyticsId=UA-1");
        // Each purchase sends two hits, a transaction and an item with quantity 1, so two
        // purchases give four. The affiliation is "iap" until initApp("store=amazon") makes the
        // next purchase's affiliation "amazon".
        CoreActivity.sendGAMarketPurchase("compulsive", "order-1", "coins_100", "Coins", 1.99);
        CoreActivity.initApp("store=amazon");
        CoreActivity.sendGAMarketPurchase("compulsive", "order-2", "coins_500", "Coins", 4.99);

        assertEquals(4, hits().size());
        Map<String, String> transaction = hits().get(0);
        assertEquals("transaction", transaction.get("type"));
        assertEquals("order-1", transaction.get("transactionId"));
        assertEquals("iap", transaction.get("affiliation"));
        assertEquals("1.99", transaction.get("revenue"));
        Map<String, String> item = hits().get(1);
        assertEquals("item", item.get("type"));
        assertEquals("order-1", item.get("transactionId"));
        assertEquals("coins_100", item.get("sku"));
        assertEquals("Coins", item.get("name"));
        assertEquals("compulsive", item.get("category"));
        assertEquals("1.99", item.get("price"));
        assertEquals("1", item.get("quantity"));
        assertEquals("amazon", hits().get(2).get("affiliation"));
    }

    @Test
    public void sendGAMetricSendsNothing() {
        start("", "analytics,analyticsId=UA-1");
        // Even with analytics set up, a metric sends no hit.
        CoreActivity.sendGAMetric(1, "10");
        assertTrue(hits().isEmpty());
    }

    @Test
    public void nothingIsSentBeforeAnalyticsIsSetUp() {
        start("", "");
        CoreActivity.sendGAEvent("level", "won", "3", 1);
        CoreActivity.sendGAEvent("level", "won", "3");
        CoreActivity.sendGAView("shop");
        CoreActivity.sendGAMarketPurchase("compulsive", "order-1", "coins_100", "Coins", 1.99);
        CoreActivity.sendGAMetric(1, "10");
        assertTrue(hits().isEmpty());
        // Without the analytics setting no call sends a hit, and the default uncaught-exception
        // handler is left unchanged.
        assertSame(saved, Thread.getDefaultUncaughtExceptionHandler());
    }
}
