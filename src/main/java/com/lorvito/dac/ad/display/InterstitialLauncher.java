/*
 * Runnable that starts InterstitialActivity from the given activity. InterstitialWall posts it to
 * that activity's UI thread.
 */
package com.lorvito.dac.ad.display;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.lorvito.dac.InterstitialActivity;

final class InterstitialLauncher implements Runnable {

    private final Activity activity;

    @Override
    public final void run() {

        Intent intent = new Intent(this.activity, InterstitialActivity.class);

        // The caller's current orientation is passed on as "behind_orientation", using
        // ActivityInfo screen-orientation values. For any other configuration value, such as
        // undefined, no extra is put, so the receiving activity finds it absent.
        int orientation = this.activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            intent.putExtra("behind_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intent.putExtra("behind_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        this.activity.startActivity(intent);
    }

    InterstitialLauncher(Activity activity) {
        this.activity = activity;
    }
}
