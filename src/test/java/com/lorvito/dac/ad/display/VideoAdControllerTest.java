/*
 * Tests VideoAdController.show, which plays only a video that init has already cached. With a
 * cached video, show starts FullScreenActivity with a VideoAdInfo holding the ad id and the file's
 * path. Without one, show reports status 2, starts nothing, and a new video is cached again.
 * Offline, show reports status 3 unless the config mode keeps it from reporting.
 */
package com.lorvito.dac.ad.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.FullScreenActivity;
import com.lorvito.dac.TestHost;
import com.lorvito.dac.core.AdUtils;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdControllerTest {
    private final TestHost.Recorder listener = new TestHost.Recorder();

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Test
    public void showOpensTheCachedVideoFullScreen() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        // Blocks until init has recorded video1.mp4 in the "videos" preference.
        TestHost.awaitCachedVideo();
        new VideoAdController("v1").show();

        final Intent started = shadowOf(TestHost.host).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
        final VideoAdInfo info = (VideoAdInfo) started.getSerializableExtra("videoInfo");
        assertEquals("v1", info.getId());
        // The path is the SDK's video directory joined to the cached file name.
        assertEquals(AdUtils.getVideoDirectory() + "video1.mp4", info.getPath());
    }

    @Test
    public void showWithoutACachedVideoReportsNoAdAndCachesOne() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        TestHost.awaitCachedVideo();
        // Dropping the "videos" entry makes show find no cached video, although the file is still
        // on disk.
        AdUtils.getPrefs().edit().remove("videos").commit();
        AdUtil.setAdListener(listener);

        new VideoAdController("v1").show();
        // The no-ad status is reported synchronously within show.
        assertEquals(Collections.singletonList("2:v1"), listener.events);
        assertNull(shadowOf(TestHost.host).getNextStartedActivity());
        // After the miss the SDK caches video1.mp4 again.
        assertEquals("video1.mp4", TestHost.awaitCachedVideo());
    }

    @Test
    public void showReportsNoNetworkOfflineAndOnlyLogsWhenTheModeDisablesIt() {
        TestHost.initSdk(TestHost.OFFLINE, "com.example.host");
        // Waits for the fetched config so that it cannot replace the one saved further down.
        TestHost.await("the config", () -> "any".equals(AdUtils.getConfig().getNetwork()));
        AdUtil.setAdListener(listener);
        new VideoAdController("v1").show();
        assertEquals(Collections.singletonList("3:v1"), listener.events);

        // With mode 2, show on v2 sends no second event to the listener.
        AdUtils.saveConfig(AdUtil.parseConfig("{\"connection\": \"any\", \"mode\": 2}"));
        new VideoAdController("v2").show();
        assertEquals(1, listener.events.size());
    }
}
