/*
 * Tests AdUtils as AdUtil.init drives it: the config fetch, then the caching of a video, the wall
 * list with its thumbs and the portrait template, all checked through preferences, files and the
 * stub's request log. Further tests cover the connection policy that blocks video caching, the
 * ad-tracking opt-out that stops the config fetch, and the screen-size check for shrinking the
 * wall. Each test waits on background work with TestHost.await.
 */
package com.lorvito.dac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.TestHost;
import com.lorvito.dac.ad.display.NativeAdLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Test
    public void initFetchesConfigThenCachesTemplateWallAndVideo() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        // isInitialized is already true when init returns; the downloads follow on worker threads.
        assertTrue(AdUtils.isInitialized());

        assertEquals("video1.mp4", TestHost.awaitCachedVideo());
        final SharedPreferences prefs = AdUtils.getPrefs();
        // The "Info-" preference of the cached file holds its ad data, including the token from
        // the stub's response.
        assertTrue(prefs.getString("Info-video1.mp4", "").contains("tok-video-1"));
        assertTrue(TestHost.cached("video1.mp4"));
        // The config is fetched by a POST whose JSON body begins with the bundle id.
        assertTrue(TestHost.stubSaw("POST https://tracking.adserver.example/config {\"bundle_id\":\"com.example.host\""));

        TestHost.await("the wall list and its thumbs", () -> prefs.getString("Interstitial-videos", null) != null
                && TestHost.cached("thumb1.png") && TestHost.cached("thumb2.png") && TestHost.cached("thumb3.png"));
        TestHost.await("the template", () -> AdUtil.fileExists(AdUtils.getResourceDir() + "portrait_interstitial_template.jpg"));
    }

    @Test
    public void noVideoIsCachedWhereTheConnectionMissesThePolicy() throws Exception {
        TestHost.initSdk(TestHost.OFFLINE, "com.example.host");
        assertFalse(AdUtils.isNetworkAvailable());
        AdUtil.destroy();

        // The second init gets a config that requires wifi, while the device is on a mobile
        // connection.
        TestHost.stub.config = "{\"connection\": \"wifi\", \"template_id\": 0, \"mode\": 3}";
        TestHost.initSdk(ConnectivityManager.TYPE_MOBILE, "com.example.host");
        assertTrue(AdUtils.isNetworkAvailable());
        // getConnection names the active type "mobile".
        assertEquals("mobile", AdUtils.getConnection());
        // The wall's thumbs are fetched after the video request would have been sent.
        TestHost.await("the wall's thumbs", () -> TestHost.cached("thumb3.png"));
        // An extra pause, so a video request sent late would already be in the log before the
        // checks below.
        Thread.sleep(300);
        assertNull(AdUtils.getPrefs().getString("videos", null));
        assertFalse(TestHost.stubSaw("POST https://promo.adserver.example/promotions/video {\"app_token\":\"app-token-1\",\"bundle_id\":\"com.example.host\",\"ad_count\":1"));
    }

    @Test
    public void optingOutOfAdTrackingStopsTheConfigFetch() {
        // Setting limit_ad_tracking in secure settings before init makes the SDK treat the user as
        // opted out.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        assertTrue(AdUtils.isOptedOut());

        // A native ad request runs on the same worker after the config message.
        final TestHost.Recorder listener = new TestHost.Recorder();
        // An empty icon size is enough here, because the test only waits for any listener event.
        new NativeAdLoader("n1", "").setListener(listener).load();
        TestHost.await("the native ad", () -> !listener.events.isEmpty());
        assertFalse(TestHost.stubSaw("POST https://tracking.adserver.example/config"));
    }

    @Test
    public void theWallShrinksOnlyOnScreensTooShortForIt() {
        // On a 360x640 dp portrait screen the wall keeps its size, while on 400x480 dp it shrinks.
        // initDisplay has to run again after each qualifier change to read the new screen.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        AdUtils.initDisplay(Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(AdUtils.shouldShrinkLayout());

        RuntimeEnvironment.setQualifiers("w400dp-h480dp-port");
        AdUtils.initDisplay(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(AdUtils.shouldShrinkLayout());
    }
}
