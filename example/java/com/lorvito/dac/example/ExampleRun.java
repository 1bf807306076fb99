/*
 * Drives ExampleActivity end to end under Robolectric. It starts a local server from the stubs
 * directory, fakes the media decoder and builds the activity. It then waits for a video to be
 * cached and presses the native, video and wall buttons in turn. Screens that the SDK asks Android
 * to start are built by startNext from the recorded intent, and playToTheEnd fires the surface
 * callbacks and moves the main looper's clock through the video. Work posted to the main thread
 * runs only inside idle and waitFor. At the end the run prints the listener's lines and the
 * requests the server logged.
 */
package com.lorvito.dac.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvito.dac.AdUtil;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * Runs the example host app under Robolectric (Android here) against the stand-in servers of
 * stubs/: starts it, waits for the SDK's background caching, presses the three buttons, and starts
 * each screen the SDK asks for as Android would. The device's part (surface, decoder) is set
 * through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        final StubServer stub = StubServer.start(Paths.get("stubs"));
        // Every media source reports a 5500 ms duration, which playToTheEnd's 1500 plus 4500 ms of
        // idling goes past.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5500, 0));
        // A player with zero width goes straight to the end screen, as FullScreenActivityTest
        // shows, so each created player gets a 640x360 size.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });

        // setup() runs create, start and resume, so onCreate's init and onResume's receiver
        // registration have both happened.
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ExampleActivity app = controller.get();
        step("waiting for the SDK to cache a video");
        // Checks every 500 ms, idling the main looper between checks, until the background preload
        // has left a cached video.
        waitFor(AdUtil::checkCachedVideo, 500);

        step("pressing \"" + app.nativeButton.getText() + "\"");
        // Taking the count before the click lets the wait notice the native result, however many
        // lines came before it.
        int seen = app.received.size();
        app.nativeButton.performClick();
        final int nativeSeen = seen;
        waitFor(() -> app.received.size() > nativeSeen, 50);

        step("pressing \"" + app.videoButton.getText() + "\"");
        app.videoButton.performClick();
        // The click only asks Android for the ad screen; the screen does not run until startNext
        // builds it from the recorded intent.
        final Activity video = startNext(app);
        playToTheEnd(video);
        step("end screen: \"" + text(video, 201409) + "\" / \"" + text(video, 201410) + "\", closing it");
        // Closes the end screen; the 500 ms idle lets the close and the work it posts run before
        // the next button is pressed.
        video.findViewById(201413).performClick();
        idle(500);

        step("pressing \"" + app.wallButton.getText() + "\"");
        app.wallButton.performClick();
        final Activity wall = startNext(app);
        // The wall fills its slot texts after it starts, so the run waits until the view 201609
        // has text before reading the slots.
        waitFor(() -> !text(wall, 201609).isEmpty(), 50);
        step("wall \"" + text(wall, 201604) + "\": " + text(wall, 201609) + " " + text(wall, 201610) + " | "
                + text(wall, 201613) + " " + text(wall, 201614) + " | " + text(wall, 201617) + " " + text(wall, 201618));
        step("clicking the wall's second slot");
        // Clicking a slot makes the wall, not the host, start the next screen.
        wall.findViewById(201615).performClick();
        // Runs the main-thread tasks already due, so the start request is recorded before
        // startNext reads it.
        idle(0);
        // The intent is read from the wall, because the wall made the request.
        final Activity streamed = startNext(wall);
        playToTheEnd(streamed);
        step("end screen: \"" + text(streamed, 201409) + "\", closing it");
        streamed.findViewById(201413).performClick();
        idle(500);

        // Pausing and destroying the host releases the activity and tears the SDK down before the
        // logs are printed.
        controller.pause().stop().destroy();
        step("the listener received:");
        app.received.forEach(line -> System.out.println("    " + line));
        step("the stand-in logged:");
        stub.requests.forEach(line -> System.out.println("    " + line));
    }

    /** Starts the activity that the SDK asked Android for, as Android would. */
    private static Activity startNext(final Activity from) {
        // getNextStartedActivity consumes the recorded intent, so each call returns the next start
        // request.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        step("Android starts " + intent.getComponent().getShortClassName());
        // Built with the same intent, so the screen receives the extras the SDK put into it.
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(final Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device creates the video surface, then plays the 5.5 s video. */
    private static void playToTheEnd(final Activity screen) {
        final SurfaceView surface = findSurface(screen.getWindow().getDecorView());
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates a copy, so a callback that changes the holder's list during surfaceCreated does
        // not break the loop.
        for (final SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // After 1500 ms of the 5500 ms video the countdown is read, and the 4500 ms that follow
        // reach 6000 ms, past the end.
        idle(1500);
        step("playing, countdown shows " + text(screen, 201433));
        idle(4500);
    }

    /**
     * Searches the view tree depth first and returns the first SurfaceView found, or null if there
     * is none.
     */
    private static SurfaceView findSurface(final View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(final Activity activity, final int id) {
        // Assumes the id exists and is a TextView; otherwise the cast or the dereference throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void step(final String what) {
        System.out.println("[example] " + what);
    }

    /** Lets the app's main thread run for the given time of the device's clock. */
    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread while the SDK's worker threads run, until the condition holds. */
    private static void waitFor(final BooleanSupplier done, final long pollMillis) throws InterruptedException {
        // The 20 s deadline is on the real clock, because the SDK's worker threads run in real
        // time while the main looper only moves when idled.
        final long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not answer in time");
            }
            // Runs the main-thread tasks due now without moving the clock, so results that the
            // workers post back are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(pollMillis);
        }
    }
}
