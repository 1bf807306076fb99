/*
 * Runnable that starts FullScreenActivity from the given activity and passes the VideoAdInfo as
 * the serializable "videoInfo" extra. VideoAdController posts it with runOnUiThread, so the
 * activity is started on the UI thread.
 */
package com.lorvito.dac.ad.display;

import android.app.Activity;
import android.content.Intent;

import com.lorvito.dac.FullScreenActivity;

final class FullScreenLauncher implements Runnable {
    private final Activity activity;
    private final VideoAdInfo videoInfo;

    @Override
    public final void run() {
        Intent intent = new Intent(activity, FullScreenActivity.class);


        // Video Info
        intent.putExtra("videoInfo", videoInfo);

        activity.startActivity(intent);

    }

    FullScreenLauncher(Activity activity, VideoAdInfo videoInfo) {
        this.activity = activity;
        this.videoInfo = videoInfo;
    }
}
