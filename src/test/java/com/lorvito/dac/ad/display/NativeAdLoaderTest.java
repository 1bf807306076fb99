/*
 * Tests NativeAdLoader.load against the stub's /promotions/native. A served ad reaches the
 * listener with status 1 and the first native entry of the inventory, and an impression beacon is
 * requested for it afterwards. A request the stub refuses is reported as status 2, and a load
 * while offline as status 3.
 */
package com.lorvito.dac.ad.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.TestHost;
import com.lorvito.dac.ad.o.LorvitoAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    private final TestHost.Recorder listener = new TestHost.Recorder();

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Test
    public void loadHandsTheFirstNativeAdAndPingsItsImpressionBeacon() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        new NativeAdLoader("n1", "128").setListener(listener).load();

        TestHost.await("the native ad", () -> !listener.ads.isEmpty());
        final LorvitoAd ad = listener.ads.get(0);
        assertEquals("n1", ad.getAdId());
        assertEquals(1, ad.getStatus());
        assertEquals("Pocket Chef", ad.getExtra().getAd().getTitle());
        // The request is a GET that carries the app token, bundle id, icon size and os as query
        // parameters; the stub answers 400 if app_token or bundle_id is empty.
        assertTrue(TestHost.stubSaw("GET https://dap.promo-network.example/promotions/native?app_token=app-token-1&bundle_id=com.example.host&icon_size=128&os=android"));
        // The beacon request follows the listener call asynchronously, so it has its own wait.
        TestHost.await("the impression beacon", () -> TestHost.stubSaw("GET http://media.adserver.example/beacon/impression/native-1"));
    }

    @Test
    public void loadReportsNoAdWhenRefusedAndNoNetworkOffline() {
        // The stand-in refuses a request without a bundle id.
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "");
        new NativeAdLoader("n1", "128").setListener(listener).load();
        TestHost.await("the answer", () -> !listener.ads.isEmpty());
        assertEquals("2:n1", listener.events.get(0));
        // A refused request hands the listener an ad without an extra.
        assertNull(listener.ads.get(0).getExtra());
        // Destroying the SDK lets the second init start over. The listener keeps its first event,
        // so the offline one is at index 1.
        AdUtil.destroy();

        TestHost.initSdk(TestHost.OFFLINE, "com.example.host");
        new NativeAdLoader("n2", "128").setListener(listener).load();
        // No wait is needed here: the offline status is already recorded when load returns.
        assertEquals("3:n2", listener.events.get(1));
    }
}
