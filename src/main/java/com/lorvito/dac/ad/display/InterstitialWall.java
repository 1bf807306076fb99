/*
 * Shows an interstitial wall. It gates on the enabled flag, SDK initialization and network
 * availability, in that order, and then posts an InterstitialLauncher to the current activity's UI
 * thread. A disabled or uninitialized SDK only logs and returns, and the listener is not told. The
 * listener used is the global one held by AdUtil, not one owned by this instance.
 */
package com.lorvito.dac.ad.display;

import android.app.Activity;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;

/**
 * Shows interstitial ad wall
 */

@SuppressWarnings("unused")
public final class InterstitialWall {


    public final void show() {

        boolean interstitialEnabled = AdUtil.isInterstitialEnabled();

        if (!interstitialEnabled) {
            Log.e("InterstitialWall", "Interstitial Wall is disabled!");
            return;
        }

        boolean initialized = AdUtils.isInitialized();

        if (!initialized) {
            Log.e("InterstitialWall", "Lorvito Context is not initialized! [Should call Lorvito.configure] ... ");
            return;
        }

        boolean hasNetwork = AdUtils.isNetworkAvailable();

        if (hasNetwork) {

            // With no current activity, nothing is shown and no listener is called, so the request
            // ends silently.
            Activity activity = AdUtil.getActivity();

            if (activity != null) {
                activity.runOnUiThread(new InterstitialLauncher(activity));
            }
        } else {

            // Offline, the listener gets a LorvitoAd with 3. A listener exception is logged and
            // not rethrown.
            LorvitoAdListener listener = AdUtil.getAdListener();
            LorvitoAd ad = new LorvitoAd("useless_ad_id", 3, null);
            if (listener != null) {
                try {
                    listener.onLorvitoAdAttemptFinished(ad);
                } catch (Exception e) {
                    Log.e("InterstitialWall", "Failed to call Listener ... ", e);
                }
            }

        }
    }
}
