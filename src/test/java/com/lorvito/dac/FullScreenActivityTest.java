/*
 * Tests the video ad screen by building FullScreenActivity from an intent, as Android would, and
 * moving the main looper's clock by hand. setUp initialises the SDK and waits for a cached video,
 * whose info gets the id v1 and is passed in the intent. It also installs a recording listener and
 * fakes a 5.5 s, 640x360 decoder, which some tests change to model failures. The tests cover
 * playback and the impression report, the end screen, replay, close, the call to action, the
 * timeouts when preparing never finishes, a video without a picture, a lost surface and a missing
 * extra.
 */
package com.lorvito.dac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.core.AdUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {
    /**
     * Records each callback as a short string such as "1:v1" or "started:v1", and the assertions
     * below compare against those strings.
     */
    private final TestHost.Recorder listener = new TestHost.Recorder();
    private VideoAdInfo cached;

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Before
    public void setUp() throws Exception {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        TestHost.awaitCachedVideo();
        cached = AdUtil.getCachedVideo();
        // A fixed id keeps the expected listener events the same from run to run.
        cached.setId("v1");
        AdUtil.setAdListener(listener);
        // The device's decoder: a 5.5 s video of 640x360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
    }

    /** Starts the screen as Android would, then creates its surface. */
    private static FullScreenActivity start(final VideoAdInfo info) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class);
        // A null info leaves the extra out, which the last test needs.
        if (info != null) {
            intent.putExtra("videoInfo", info);
        }
        final FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        final SurfaceView surface = activity.findViewById(201431);
        // Null when the screen built no surface, as when it finishes without video info.
        if (surface != null) {
            final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (final SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        return activity;
    }

    private static void advance(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean endScreenShown(final FullScreenActivity activity) {
        // The end screen counts as shown when view 201401 is visible and view 201430 is gone.
        return activity.findViewById(201401).getVisibility() == View.VISIBLE
                && activity.findViewById(201430).getVisibility() == View.GONE;
    }

    private static boolean hasImage(final FullScreenActivity activity, final int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void playsTheCachedVideoAndReportsItsImpression() {
        final FullScreenActivity activity = start(cached);
        advance(0);
        // The data source is the file in the video directory, so a cached video plays from disk.
        assertEquals(DataSource.toDataSource(AdUtils.getVideoDirectory() + "video1.mp4"),
                shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
        // The attempt result with status 1 comes before "started", in the order the listener
        // interface describes.
        assertEquals(Arrays.asList("1:v1", "started:v1"), listener.events);
        TestHost.await("the impression", () -> TestHost.stubSaw(
                "POST https://tracking.adserver.example/view {\"bundle_id\":\"com.example.host\",\"mac_address\":\"02:00:00:00:00:00\",\"country\":\"DE\",\"token\":\"tok-video-1\"}"));

        // a second into the 5.5 s video, 4 whole seconds are left
        advance(1000);
        assertEquals("4", ((TextView) activity.findViewById(201433)).getText().toString());
    }

    @Test
    public void completionShowsTheEndScreenAndReplayPlaysAgain() {
        final FullScreenActivity activity = start(cached);
        // 5600 ms is past the 5500 ms duration, so playback has completed.
        advance(5600);
        assertTrue(endScreenShown(activity));
        assertEquals("Harbor Builder", ((TextView) activity.findViewById(201409)).getText().toString());
        assertEquals("Install now", ((TextView) activity.findViewById(201410)).getText().toString());
        // poster, icon, then the CDN's close, logo, replay and store art
        for (final int id : new int[] {201406, 201407, 201413, 201411, 201412, 201414}) {
            TestHost.await("image " + id, () -> hasImage(activity, id));
        }
        TestHost.await("the CTA background", () -> activity.findViewById(201410).getBackground() != null);

        // Clicking this view hides the end screen and starts playback again, as the next two
        // asserts show.
        activity.findViewById(201412).performClick();
        advance(0);
        assertFalse(endScreenShown(activity));
        assertTrue(activity.mediaPlayer.isPlaying());
        // the impression is reported once per screen
        assertEquals(2, listener.events.size());
    }

    @Test
    public void closeFinishesAndDropsTheWatchedVideo() {
        final FullScreenActivity activity = start(cached);
        advance(5600);
        // Waits for the poster so that the recycled-bitmap check below has a loaded drawable to
        // inspect.
        TestHost.await("the poster", () -> hasImage(activity, 201406));
        activity.findViewById(201413).performClick();

        assertTrue(activity.isFinishing());
        // the window still draws during the exit animation
        assertFalse(TestHost.drawsRecycledBitmap(((ImageView) activity.findViewById(201406)).getDrawable()));
        // Closing the screen clears the global listener, which is why the example app sets it
        // again before each screen.
        assertNull(AdUtil.getAdListener());
        TestHost.await("the video dropped", () -> !TestHost.cached("video1.mp4"));
        // The watched video is removed from the "videos" list and its info key is deleted.
        assertEquals("", AdUtils.getPrefs().getString("videos", null));
        assertNull(AdUtils.getPrefs().getString("Info-video1.mp4", null));
    }

    @Test
    public void ctaOpensTheClickUrlAndFinishes() {
        final FullScreenActivity activity = start(cached);
        advance(5600);
        activity.findViewById(201410).performClick();

        // The click asks Android to view the click URL, and the screen finishes.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://store.adserver.example/app/harbor-builder", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoThatNeverPreparesFallsBackToTheEndScreen() {
        // With this media info the player never prepares, so only the screen's timeout can move it
        // on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5500, -1));
        final FullScreenActivity local = start(cached);
        // A cached video gets about 3 s: the end screen is not shown at 2900 ms but is shown by
        // 3100 ms.
        advance(2900);
        assertFalse(endScreenShown(local));
        advance(200);
        assertTrue(endScreenShown(local));

        // a streamed video waits 10 s
        cached.setPath("");
        // With an empty path the video counts as streamed, and the end screen appears between 9900
        // and 10100 ms.
        final FullScreenActivity streamed = start(cached);
        advance(9900);
        assertFalse(endScreenShown(streamed));
        advance(200);
        assertTrue(endScreenShown(streamed));
        // Neither failure reports anything to the listener.
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void aVideoWithoutAPictureGoesToTheEndScreen() {
        // A zero video width means there is no picture, so the end screen shows at time 0 and
        // nothing is reported.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ReflectionHelpers.setField(shadow, "videoWidth", 0));
        final FullScreenActivity activity = start(cached);
        advance(0);
        assertTrue(endScreenShown(activity));
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void aLostSurfaceSavesThePlaceAndLeavesTheScreenAlive() {
        final List<String> lifecycle = new ArrayList<String>();
        // A proxy records the name of every lifecycle callback, so the test can see whether the
        // activity was destroyed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> lifecycle.add(method.getName())));
        final FullScreenActivity activity = start(cached);
        advance(1000);
        // Calls surfaceDestroyed as the device would on losing the surface. The player is
        // released, but its position, above 0 after 1 s, is kept, and the activity is not
        // destroyed.
        activity.surfaceDestroyed(shadowOf((SurfaceView) activity.findViewById(201431)).getFakeSurfaceHolder());
        assertFalse(lifecycle.contains("onActivityDestroyed"));
        assertNull(activity.mediaPlayer);
        assertTrue(activity.playbackPosition > 0);
    }

    @Test
    public void withoutVideoInfoNothingIsReportedAndTheScreenFinishes() {
        // Started without the extra: no player is created, nothing is reported and the screen
        // finishes.
        final FullScreenActivity activity = start(null);
        advance(0);
        assertNotNull(activity);
        assertNull(activity.mediaPlayer);
        assertTrue(listener.events.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
