/*
 * Shows an instant-play video ad for one placement. When AdUtil holds a cached VideoAdInfo, the
 * placement id is written into it and a FullScreenLauncher is posted to the current activity's UI
 * thread. Otherwise the MessageDispatcher is asked for a transfer. Outcomes that launch nothing
 * are reported through the global listener held by AdUtil, not a per-instance one, so every
 * controller reports to the same listener.
 */
package com.lorvito.dac.ad.display;

import android.app.Activity;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.MessageDispatcher;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;

@SuppressWarnings("unused")
public final class VideoAdController {

    private String placementId;

    public VideoAdController(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Checks run in order: enabled flag, initialization, network. The first two failures only log.
     * With no cached video, a cache check is started and the listener gets a LorvitoAd with 2
     * immediately, without waiting for it.
     */
    public final void show() {

        boolean enabled = AdUtil.isVideoEnabled();

        if (!enabled) {
            Log.e("VideoAd", "Instant-Play Video Ad is disabled!");
            return;
        }

        boolean initialized = AdUtils.isInitialized();

        if (!initialized) {
            Log.e("VideoAd", "Lorvito Context is not initialized! [Should call Lorvito.configure] ... ");
            return;
        }

        boolean hasNetwork = AdUtils.isNetworkAvailable();

        if (hasNetwork) {

            VideoAdInfo videoInfo = AdUtil.getCachedVideo();

            if (videoInfo == null) {
                MessageDispatcher eventDispatcher = AdUtil.getDispatcher();
                eventDispatcher.requestTransfer();

                LorvitoAdListener listener = AdUtil.getAdListener();
                notifyListener(listener, new LorvitoAd(placementId, 2, null));
            } else {
                videoInfo.setId(placementId);
                // With no current activity, the video is neither shown nor reported to the
                // listener.
                Activity activity = AdUtil.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new FullScreenLauncher(activity, videoInfo));
                }
            }
        } else {
            LorvitoAdListener listener = AdUtil.getAdListener();
            notifyListener(listener, new LorvitoAd(placementId, 3, null));
        }


    }

    /**
     * Catches and logs listener exceptions so show returns normally even if the callback throws.
     */
    private static void notifyListener(LorvitoAdListener listener, LorvitoAd ad) {
        if (listener != null) {
            try {
                listener.onLorvitoAdAttemptFinished(ad);
            } catch (Exception e) {
                Log.e("VideoAd", "Failed to call Listener ... ", e);
            }
        }
    }
}
