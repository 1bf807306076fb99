/*
 * Tests InterstitialWall.show, which starts InterstitialActivity from TestHost.host with the
 * host's orientation in the "behind_orientation" extra. Started intents are read from the host's
 * shadow right after show, with no waiting. The tests also cover the config mode, which decides
 * whether the wall opens, and the listener event that is sent instead when the device is offline.
 */
package com.lorvito.dac.ad.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.InterstitialActivity;
import com.lorvito.dac.TestHost;
import com.lorvito.dac.core.AdUtils;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialWallTest {

    @Rule
    public final TestRule sdk = TestHost.sdk();

    @Test
    public void showOpensTheWallInTheHostsOrientation() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        new InterstitialWall().show();
        // Default qualifiers give a portrait screen; -1 is returned only if the extra is missing.
        Intent started = shadowOf(TestHost.host).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, started.getIntExtra("behind_orientation", -1));

        // Switching the qualifiers to landscape changes the orientation that the next show passes
        // on.
        RuntimeEnvironment.setQualifiers("land");
        new InterstitialWall().show();
        started = shadowOf(TestHost.host).getNextStartedActivity();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, started.getIntExtra("behind_orientation", -1));
    }

    @Test
    public void onlyTheConfigModesInterstitialBitEnablesTheWall() {
        TestHost.initSdk(ConnectivityManager.TYPE_WIFI, "com.example.host");
        // Lets the config fetched by init arrive first, so that it cannot replace the config saved
        // on the next line.
        TestHost.await("the config", () -> "any".equals(AdUtils.getConfig().getNetwork()));
        // With mode 1 show starts nothing; mode 2 below opens the wall.
        AdUtils.saveConfig(AdUtil.parseConfig("{\"connection\": \"any\", \"mode\": 1}"));
        new InterstitialWall().show();
        assertNull(shadowOf(TestHost.host).getNextStartedActivity());

        AdUtils.saveConfig(AdUtil.parseConfig("{\"connection\": \"any\", \"mode\": 2}"));
        new InterstitialWall().show();
        assertEquals(InterstitialActivity.class.getName(), shadowOf(TestHost.host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showOfflineReportsNoNetwork() {
        TestHost.initSdk(TestHost.OFFLINE, "com.example.host");
        final TestHost.Recorder listener = new TestHost.Recorder();
        AdUtil.setAdListener(listener);
        new InterstitialWall().show();
        // Offline, show reports exactly one event, status 3 with "useless_ad_id".
        assertEquals(Collections.singletonList("3:useless_ad_id"), listener.events);
    }
}
