package com.lorvito.dac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorvito.dac.ad.display.AdRequestOptions;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;
import com.lorvito.dac.core.AdUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/**
 * Test support: the stand-in of stubs/, a host activity that initialises the SDK as an app does,
 * the device's connection (through Robolectric's shadows) and waiting for the SDK's workers.
 */
public final class TestHost {
    public static final int OFFLINE = -1;

    public static StubServer stub;
    public static Activity host;

    private TestHost() {
    }

    /** Starts the stand-in before each test (clearing its log and data) and releases the SDK after it. */
    public static TestRule sdk() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                stub = StubServer.start(Paths.get("stubs"));
            }

            @Override
            protected void after() {
                AdUtil.destroy();
            }
        };
    }

    /**
     * A host activity on the given connection (a ConnectivityManager type, or OFFLINE) that calls
     * AdUtil.init. The SDK's config starts from its defaults, as in a new process.
     */
    public static Activity initSdk(final int connection, final String bundleId) {
        setConnection(connection);
        AdUtils.saveConfig(new AdRequestOptions());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtil.init(host, "app-token-1", bundleId, "Coins");
        return host;
    }

    public static void setConnection(final int type) {
        final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == OFFLINE ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, while the SDK's worker threads run. */
    public static void await(final String what, final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean stubSaw(final String request) {
        for (final String line : stub.requests) {
            if (line.startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the video that init caches, and returns its name. */
    public static String awaitCachedVideo() {
        await("a cached video", () -> AdUtils.getPrefs().getString("videos", null) != null);
        return AdUtils.getPrefs().getString("videos", null);
    }

    public static boolean cached(final String fileName) {
        return new File(AdUtils.getVideoDirectory() + fileName).exists();
    }

    /** True when a view still draws a bitmap that was recycled, which Android refuses to draw. */
    public static boolean drawsRecycledBitmap(final Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().isRecycled();
    }

    /** A listener that keeps what it gets, "status:adId" or "started:adId". */
    public static final class Recorder implements LorvitoAdListener {
        public final List<String> events = new CopyOnWriteArrayList<String>();
        public final List<LorvitoAd> ads = new CopyOnWriteArrayList<LorvitoAd>();

        @Override
        public void onLorvitoAdAttemptFinished(final LorvitoAd ad) {
            ads.add(ad);
            events.add(ad.getStatus() + ":" + ad.getAdId());
        }

        @Override
        public void onLorvitoAdStarted(final LorvitoAd ad) {
            events.add("started:" + ad.getAdId());
        }
    }
}
