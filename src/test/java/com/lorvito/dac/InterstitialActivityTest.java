/*
 * Robolectric tests of InterstitialActivity, a wall of three ad slots with a title, a close image
 * and a template background. Each test uses TestHost to initialise the SDK against the stub server
 * and waits until the "Interstitial-videos" preference is saved. It then starts the activity with
 * a "behind_orientation" extra and reads its views by numeric id. Results that arrive
 * asynchronously (template, images, a fetched list, a started activity) are polled with
 * TestHost.await, which idles the main looper between checks. Changes made to
 * TestHost.stub.inventory affect only requests sent after the change.
 */
package com.lorvito.dac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.core.AdUtils;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets an empty Recorder; its
     * events read as "status:adId".
     */
    private final TestHost.Recorder listener = new TestHost.Recorder();

    /**
     * Before each test this reloads the stub's data files and clears its request log, and after
     * each test it calls AdUtil.destroy, so SDK state does not carry over between tests.
     */
    @Rule
    public final TestRule sdk = TestHost.sdk();

    /** The SDK with its wall list and thumbs cached, as after init. */
    private static void initWithWallList(final int connection) {
        // Sets the connection type, resets the saved config to its defaults, and runs AdUtil.init
        // from a new host activity.
        TestHost.initSdk(connection, "com.example.host");
        // saved once its thumbs are downloaded
        TestHost.await("the wall list", () -> AdUtils.getPrefs().getString("Interstitial-videos", null) != null);
    }

    /**
     * Runs the activity through setup() (create, start, resume) with the orientation in the same
     * "behind_orientation" extra that InterstitialWall.show fills from the host's orientation.
     */
    private static InterstitialActivity start(final int orientation) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class)
                .putExtra("behind_orientation", orientation);
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
    }

    /**
     * Casts without a check, so the id must name a TextView or the test fails with an exception.
     */
    private static String text(final InterstitialActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True once a drawable has been set on the ImageView; the tests use it inside awaits because
     * images are set asynchronously.
     */
    private static boolean hasImage(final InterstitialActivity activity, final int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void laysOutSlotsCloseTitleAndTemplateInEitherOrientation() {
        initWithWallList(ConnectivityManager.TYPE_WIFI);
        // The portrait template is requested during init. Waiting for that request before the
        // first start lets the portrait wall find it cached, while the landscape template is
        // requested by the wall itself (asserted at the end).
        TestHost.await("the template", () -> TestHost.stubSaw("GET https://static.example/template/portrait"));

        final InterstitialActivity portrait = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both orientations show the same title, which ends with the "Coins" name that
        // TestHost.initSdk passes to AdUtil.init.
        assertEquals("赚取Coins", text(portrait, 201604));
        // The close view already exists after setup, but its image is set later (awaited below).
        assertNotNull(portrait.findViewById(201621));
        // slots stacked one under another
        assertEquals(201606, ((RelativeLayout.LayoutParams) portrait.findViewById(201607).getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        TestHost.await("the cached template", () -> portrait.findViewById(201602).getBackground() != null);
        // The portrait background is drawn at alpha 200; the landscape one is asserted at 235.
        assertEquals(200, ((BitmapDrawable) portrait.findViewById(201602).getBackground()).getPaint().getAlpha());
        TestHost.await("the close image", () -> hasImage(portrait, 201621));

        final InterstitialActivity landscape = start(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The activity requests the orientation it was given in the extra.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
        assertEquals("赚取Coins", text(landscape, 201604));
        // the second slot bottom-left, the first top-centre
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) landscape.findViewById(201607).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) landscape.findViewById(201606).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        TestHost.await("the downloaded template", () -> landscape.findViewById(201602).getBackground() != null);
        assertEquals(235, ((BitmapDrawable) landscape.findViewById(201602).getBackground()).getPaint().getAlpha());
        assertTrue(TestHost.stubSaw("GET https://static.example/template/landscape_interstitial_template.jpg"));
    }

    @Test
    public void theSavedWallListFillsTheSlots() {
        initWithWallList(ConnectivityManager.TYPE_WIFI);
        // Clearing the stub's log after init means the last assertion sees only requests made by
        // the wall.
        TestHost.stub.requests.clear();
        final InterstitialActivity activity = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each slot shows a title and then a reward line made of a star, the amount and the
        // "Coins" name, filled from the saved list without any request.
        assertEquals(Arrays.asList("Harbor Builder", "★20Coins", "Sky Courier", "★15Coins", "Word Garden", "★1Coins"),
                Arrays.asList(text(activity, 201609), text(activity, 201610), text(activity, 201613),
                        text(activity, 201614), text(activity, 201617), text(activity, 201618)));
        // View 201624 is visible once the slots are filled.
        assertEquals(View.VISIBLE, activity.findViewById(201624).getVisibility());
        // thumbs from the video cache, the play icon from the CDN
        assertTrue(hasImage(activity, 201611) && hasImage(activity, 201615) && hasImage(activity, 201619));
        TestHost.await("the play icons", () -> hasImage(activity, 201612) && hasImage(activity, 201616) && hasImage(activity, 201620));
        // No video request is sent, because the saved list is enough to fill the wall.
        assertFalse(TestHost.stubSaw("POST https://api.example/promotions/video"));
    }

    @Test
    public void withoutASavedListTheWallFetchesOneOrSaysNoAd() {
        initWithWallList(ConnectivityManager.TYPE_WIFI);
        // Removing the saved list after init forces the wall to request a list itself.
        AdUtils.getPrefs().edit().remove("Interstitial-videos").commit();
        final InterstitialActivity filled = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TestHost.await("the fetched list", () -> "Sky Courier".equals(text(filled, 201613)));
        // The wall asks for three ads, one per slot, and the stub answers with at most ad_count
        // video ads from its inventory.
        assertTrue(TestHost.stubSaw("POST https://api.example/promotions/video {\"app_token\":\"app-token-1\",\"bundle_id\":\"com.example.host\",\"ad_count\":3"));
        // The no-ad text stays hidden when the slots are filled.
        assertEquals(View.GONE, filled.findViewById(201636).getVisibility());

        // Later video requests get an empty ads array, so the second wall is expected to show the
        // no-ad text.
        TestHost.stub.inventory = "{\"ads\": []}";
        final InterstitialActivity empty = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TestHost.await("the no-ad text", () -> empty.findViewById(201636).getVisibility() == View.VISIBLE);
        assertEquals("No ad available now!", text(empty, 201636));
        // The no-ad case leaves view 201622 INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, empty.findViewById(201622).getVisibility());
    }

    @Test
    public void aSlotClickStreamsThatAdFullScreenAndClosesTheWall() {
        initWithWallList(ConnectivityManager.TYPE_WIFI);
        AdUtil.setAdListener(listener);
        final InterstitialActivity activity = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Clicks the second slot's thumb, the one beside the "Sky Courier" texts. The full-screen
        // activity is started asynchronously, hence the await.
        activity.findViewById(201615).performClick();
        TestHost.await("the full-screen start", () -> shadowOf(activity).peekNextStartedActivity() != null);

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
        final VideoAdInfo info = (VideoAdInfo) started.getSerializableExtra("videoInfo");
        // A null path with a remote video URL: this ad plays from the media host, not from a
        // cached file.
        assertNull(info.getPath());
        assertEquals("http://media.adserver.example/ads/video2.mp4", info.getVideoUrl());
        // The wall finishes itself after starting playback. Unlike the close button, it keeps the
        // listener registered.
        assertTrue(activity.isFinishing());
        assertSame(listener, AdUtil.getAdListener());
    }

    @Test
    public void aSlotClickReportsNoAdNoNetworkOrTheWrongNetworkType() throws Exception {
        // one ad on the wall: slots 2 and 3 stay empty
        final JSONObject inventory = new JSONObject(TestHost.stub.inventory);
        // Rebuilds the inventory from its first ad only, before init, so the saved wall list is
        // built from that single ad.
        TestHost.stub.inventory = new JSONObject().put("ads", new JSONArray().put(inventory.getJSONArray("ads").get(0))).toString();
        initWithWallList(ConnectivityManager.TYPE_MOBILE);
        // The config fetched at init allows "any" network, so the mobile connection meets the
        // policy until the config is replaced below.
        TestHost.await("the config", () -> "any".equals(AdUtils.getConfig().getNetwork()));
        AdUtil.setAdListener(listener);
        final InterstitialActivity activity = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A direct onClick on the empty second slot reports status 2 with "useless_ad_id".
        activity.onClick(activity.findViewById(201615));
        // With the policy now requiring wifi while the device is on mobile, a click on the first
        // slot reports status 4 for its ad.
        AdUtils.saveConfig(AdUtil.parseConfig("{\"connection\": \"wifi\", \"mode\": 3}"));
        activity.findViewById(201611).performClick();
        TestHost.setConnection(TestHost.OFFLINE);
        // refreshNetworkState makes the SDK read the offline state; the same click then reports
        // status 3.
        AdUtils.refreshNetworkState(activity);
        activity.findViewById(201611).performClick();

        assertEquals(Arrays.asList("2:useless_ad_id", "4:lorvito_ad_id_0", "3:lorvito_ad_id_0"), listener.events);
        // None of the three clicks started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theCloseButtonFinishesAndClearsTheListener() {
        initWithWallList(ConnectivityManager.TYPE_WIFI);
        AdUtil.setAdListener(listener);
        final InterstitialActivity activity = start(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Waits for the template background so that closing happens while a bitmap is drawn.
        TestHost.await("the template", () -> activity.findViewById(201602).getBackground() != null);
        activity.findViewById(201621).performClick();

        assertTrue(activity.isFinishing());
        // Closing unregisters the listener and sends it no event.
        assertNull(AdUtil.getAdListener());
        assertEquals(Collections.emptyList(), listener.events);
        // the window still draws during the exit animation
        assertFalse(TestHost.drawsRecycledBitmap(activity.findViewById(201602).getBackground()));
    }
}
