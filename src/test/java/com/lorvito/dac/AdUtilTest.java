/*
 * Checks AdUtil's cache query and teardown against a running SDK under Robolectric, with the
 * TestHost rule providing the server and the SDK setup. The first test shows that checkCachedVideo
 * reports a cached file and, once the file is deleted, returns false and asks the server for a new
 * video. The second sends a connectivity broadcast and checks the network state. It then checks
 * that releaseActivity drops the activity and the receiver, and that destroy deletes unfinished
 * cache files and leaves no SDK thread alive.
 */
package com.lorvito.dac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.worker.ConnectivityReceiver;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdUtilTest {

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Test
    public void checkCachedVideoIsTrueWithTheFileAndAsksForOneWithout() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        final String name = TestHost.awaitCachedVideo();
        assertTrue(AdUtil.checkCachedVideo());

        assertTrue(new File(AdUtils.getVideoDirectory() + name).delete());
        // Cleared so that the wait below can only match a request sent after the file was deleted.
        TestHost.stub.requests.clear();
        assertFalse(AdUtil.checkCachedVideo());
        TestHost.await("a video request", () -> TestHost.stubSaw("POST https://promo.adserver.example/promotions/video"));
    }

    @Test
    public void connectivityChangesRefreshTheStateAndReleaseAndDestroyCleanUp() throws Exception {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        AdUtil.registerConnectivityReceiver(TestHost.host);
        TestHost.setConnection(TestHost.OFFLINE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the registered receiver only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdUtils.isNetworkAvailable());

        AdUtil.releaseActivity();
        assertNull(AdUtil.getActivity());
        for (final ShadowApplication.Wrapper wrapper : shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof ConnectivityReceiver);
        }

        // A file of this name is created in each cache directory, and both must be gone after
        // destroy.
        final File videoTemp = new File(AdUtils.getVideoDirectory() + "%@%unfinished");
        final File resourceTemp = new File(AdUtils.getResourceDir() + "%@%unfinished");
        assertTrue(videoTemp.createNewFile() && resourceTemp.createNewFile());
        AdUtil.destroy();
        assertFalse(videoTemp.exists());
        assertFalse(resourceTemp.exists());
        // No thread whose name starts with the checked prefix may still be alive after destroy.
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("Acme$") && thread.isAlive());
        }
    }
}
