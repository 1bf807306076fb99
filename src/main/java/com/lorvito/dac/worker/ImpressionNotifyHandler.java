/*
 * Sends tracking notifications on the looper's thread, making up to three attempts for each. Code
 * 4 checks that an impression URL is reachable, and code 5 posts a device-info payload as JSON to
 * the view endpoint. A warning is logged after each failed attempt and an error after the last
 * one. Nothing is reported back to whoever sent the message.
 */
package com.lorvito.dac.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.display.DeviceInfoPayload;

public final class ImpressionNotifyHandler extends Handler {

    public ImpressionNotifyHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4: {
                if (msg.obj == null || !(msg.obj instanceof String)) {
                    return;
                }

                String url = (String) msg.obj;
                boolean delivered = false;
                // Attempts follow each other with no delay. The assignment inside the condition
                // keeps the last result for the check after the loop.
                for (int i = 0; i < 3; i++) {
                    if ((delivered = AdUtil.isUrlReachable(url))) {
                        break;
                    }

                    // The count is the attempt that just failed, so a warning reading 3 is
                    // followed by the error and no further try.
                    Log.w("Notify", "Try to re-send impr notification to server for " + (i + 1) + " times ... ");
                }
                if (!delivered) {
                    Log.e("Notify", "Failed to notify the impr action of [" + url + "] to server ... ");
                }
                break;
            }
            case 5: {
                if (msg.obj == null || !(msg.obj instanceof DeviceInfoPayload)) {
                    return;
                }

                notifyWatchVideo((DeviceInfoPayload) msg.obj);
                break;
            }
        }
    }

    private static void notifyWatchVideo(DeviceInfoPayload payload) {
        boolean delivered = false;
        for (int i = 0; i < 3; i++) {
            // toJson is called again on every attempt.
            if ((delivered = AdUtil.postJson("https://tracking.adserver.example/view", payload.toJson()))) {
                break;
            }

            Log.w("Notify", "Try to re-send watch video notification to server for " + (i + 1) + " times ... ");
        }
        if (!delivered) {
            Log.e("Notify", "Failed to notify the watch video action to server ... ");
        }
    }
}
