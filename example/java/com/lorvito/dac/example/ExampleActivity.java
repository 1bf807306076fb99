/*
 * Initialises the ad SDK with an app token, the package name and a currency name, and installs one
 * listener that records each callback. It builds a vertical column of three buttons that load a
 * native ad, show a video and show the wall. Each listener line goes to stdout and to the received
 * list, which ExampleRun reads to follow progress. The lifecycle hooks tie the SDK to this
 * activity: the connectivity receiver is registered on resume, the activity is released on pause
 * and the SDK is torn down on destroy.
 */
package com.lorvito.dac.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.display.InterstitialWall;
import com.lorvito.dac.ad.display.NativeAdLoader;
import com.lorvito.dac.ad.display.VideoAdController;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example host app: initialises the SDK, prints every ad it gets, and offers one button per ad
 * kind.
 */
public class ExampleActivity extends Activity {
    /**
     * A copy-on-write list, so ExampleRun can read its size and iterate it while listener
     * callbacks still append lines.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();
    Button nativeButton;
    Button videoButton;
    Button wallButton;

    private final LorvitoAdListener listener = new LorvitoAdListener() {
        @Override
        public void onLorvitoAdAttemptFinished(final LorvitoAd ad) {
            // Only a result that carries an Extra gets the native ad's title appended; any other
            // result prints just its id and status, for example "attempt finished: id x, status
            // 2".
            final String title = (ad.getExtra() != null) ? ", native ad \"" + ad.getExtra().getAd().getTitle() + "\"" : "";
            print("attempt finished: id " + ad.getAdId() + ", status " + ad.getStatus() + title);
        }

        @Override
        public void onLorvitoAdStarted(final LorvitoAd ad) {
            print("started: id " + ad.getAdId());
        }
    };

    private void print(final String line) {
        received.add(line);
        System.out.println("[listener] " + line);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the listener is set and before any button exists, so the SDK state is ready
        // by the first click.
        AdUtil.init(this, "example-app-token", getPackageName(), "Coins");
        AdUtil.setAdListener(listener);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nativeButton = addButton(layout, "Native ad");
        videoButton = addButton(layout, "Video");
        wallButton = addButton(layout, "Wall");
        setContentView(layout);

        // The native loader gets the listener through setListener on each new loader, so this
        // button does not depend on the global listener that AdUtil.setAdListener holds.
        nativeButton.setOnClickListener(v -> new NativeAdLoader("example-native", "128").setListener(listener).load());
        videoButton.setOnClickListener(v -> {
            // the SDK clears its listener when an ad screen closes
            AdUtil.setAdListener(listener);
            new VideoAdController("example-video").show();
        });
        wallButton.setOnClickListener(v -> {
            // Set again for the same reason as on the video button: a closed ad screen leaves the
            // global listener null, as FullScreenActivityTest checks.
            AdUtil.setAdListener(listener);
            new InterstitialWall().show();
        });
    }

    private Button addButton(final LinearLayout layout, final String label) {
        final Button button = new Button(this);
        button.setText(label);
        layout.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and released on every pause, so the receiver lives only while
        // this activity is in the foreground.
        AdUtil.registerConnectivityReceiver(this);
    }

    @Override
    protected void onPause() {
        // releaseActivity drops the SDK's reference to this activity and unregisters the
        // ConnectivityReceiver, as AdUtilTest checks.
        AdUtil.releaseActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // destroy removes unfinished files from both cache directories and stops the SDK's worker
        // threads, as AdUtilTest checks.
        AdUtil.destroy();
        super.onDestroy();
    }
}
