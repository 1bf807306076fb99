/*
 * Runs five background HandlerThreads, each with its own handler, and turns public calls into
 * numbered messages posted to those handlers. AdUtil creates one instance in init and calls
 * release from destroy. Video transfer requests (except requestTransferWithUrl) and interstitial
 * and resource requests are dropped unless the config mode enables them. Once released, no message
 * reaches any handler. release removes pending messages, stops each thread and then deletes
 * leftover temporary download files.
 */
package com.lorvito.dac;

import android.os.Handler;
import android.os.HandlerThread;

import com.lorvito.dac.ad.display.AdEvent;
import com.lorvito.dac.ad.display.DeviceInfoPayload;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.worker.AdRequestHandler;
import com.lorvito.dac.worker.ImpressionNotifyHandler;
import com.lorvito.dac.worker.InterstitialPreloadHandler;
import com.lorvito.dac.worker.TemplateCacheHandler;
import com.lorvito.dac.worker.VideoCacheHandler;

import java.io.File;

public final class MessageDispatcher {
    /**
     * Set once by release and never cleared. After that, every post helper returns without
     * sending.
     */
    private boolean          released       = false;
    private Handler          eventHandler = null;
    private HandlerThread    eventThread  = null;
    private Handler          notifyHandler  = null;
    private HandlerThread    notifyThread   = null;
    private Handler          transferHandler  = null;
    private HandlerThread    transferThread   = null;
    private Handler          interstitialHandler  = null;
    private HandlerThread    interstitialThread   = null;
    private Handler          resourceHandler  = null;
    private HandlerThread    resourceThread   = null;

    public MessageDispatcher() {
        // Each thread is started before its looper is read, because HandlerThread.getLooper
        // returns null for a thread that was never started. Each handler then processes its
        // messages one at a time on its own thread.
        eventThread = new HandlerThread("Acme$Event");
        eventThread.start();
        eventHandler = new AdRequestHandler(eventThread.getLooper());
        notifyThread = new HandlerThread("Acme$Notify");
        notifyThread.start();
        notifyHandler = new ImpressionNotifyHandler(notifyThread.getLooper());
        transferThread = new HandlerThread("Acme$Transfer");
        transferThread.start();
        transferHandler = new VideoCacheHandler(transferThread.getLooper());
        interstitialThread = new HandlerThread("Acme$Interstitial");
        interstitialThread.start();
        interstitialHandler = new InterstitialPreloadHandler(interstitialThread.getLooper());
        resourceThread = new HandlerThread("Acme$Resource");
        resourceThread.start();
        resourceHandler = new TemplateCacheHandler(resourceThread.getLooper());
    }

    private void postMessage(final Handler targetHandler, final int msgId) {
        // All three post helpers share this guard, so calls after release or on a cleared handler
        // are dropped silently instead of throwing.
        if (released || (targetHandler == null)) {
            return;
        }
        targetHandler.obtainMessage(msgId).sendToTarget();
    }

    private void postMessageDelayed(final Handler targetHandler, final int msgId, final long delay) {
        if (released || (targetHandler == null)) {
            return;
        }
        targetHandler.sendMessageDelayed(targetHandler.obtainMessage(msgId), delay);
    }

    private void postMessageWithObject(final Handler targetHandler, final int msgId, final Object obj) {
        if (released || (targetHandler == null)) {
            return;
        }
        targetHandler.obtainMessage(msgId, obj).sendToTarget();
    }

    public final void sendAdEvent(final AdEvent event) {
        // Ids 1 and 2 go to the event handler, 4 and 5 to the notify handler, 6 to 8 to the
        // transfer handler, 9 and 10 to the interstitial handler and 11 to the resource handler.
        // The handler classes built in the constructor give each id its meaning.
        postMessageWithObject(eventHandler, 2, event);
    }

    public final void requestResource() {
        // Resource and interstitial requests are posted only when bit 1 of the config mode is set,
        // so mode 1 drops them.
        if (AdUtil.isInterstitialEnabled()) {
            postMessage(resourceHandler, 11);
        }
    }

    public final void requestInterstitial() {
        if (AdUtil.isInterstitialEnabled()) {
            postMessage(interstitialHandler, 9);
        }
    }

    public final void requestInterstitialDelayed() {
        if (AdUtil.isInterstitialEnabled()) {
            // The delayed interstitial request has its own id, 10, and is delivered 2000 ms later.
            // release removes both interstitial ids.
            postMessageDelayed(interstitialHandler, 10, 2000L);
        }
    }

    public final void requestTransferDelayed() {
        // The plain, 1000 ms delayed and cancel transfer requests depend on bit 0 of the mode.
        // requestTransferWithUrl is posted regardless of mode.
        if (AdUtil.isVideoEnabled()) {
            postMessageDelayed(transferHandler, 6, 1000L);
        }
    }

    public final void requestTransfer() {
        if (AdUtil.isVideoEnabled()) {
            postMessage(transferHandler, 6);
        }
    }

    public final void requestTransferWithUrl(final String url) {
        postMessageWithObject(transferHandler, 7, url);
    }

    public final void notifyAdStatus(final DeviceInfoPayload payload) {
        postMessageWithObject(notifyHandler, 5, payload);
    }

    public final void notifyUrl(final String url) {
        postMessageWithObject(notifyHandler, 4, url);
    }

    public final void requestTransferCancel() {
        if (AdUtil.isVideoEnabled()) {
            postMessage(transferHandler, 8);
        }
    }

    public final void sendStartEvent() {
        postMessage(eventHandler, 1);
    }

    public final void release() {
        // A second call returns at once. The flag is set first so no new posts arrive while the
        // threads shut down. For each handler, pending messages are removed, the looper is quit
        // and the thread is joined for up to 500 ms, so the whole call can block the caller for
        // about 2.5 s.
        if (released) {
            return;
        }
        released = true;
        if (eventHandler != null) {
            eventHandler.removeMessages(1);
            eventHandler.removeMessages(2);
        }
        if (eventThread != null) {
            eventThread.getLooper().quit();
            try {
                eventThread.join(500L);
            } catch (final InterruptedException ex) {}
        }
        eventThread  = null;
        eventHandler = null;
        if (notifyHandler != null) {
            notifyHandler.removeMessages(4);
            notifyHandler.removeMessages(5);
        }
        if (notifyThread != null) {
            notifyThread.getLooper().quit();
            try {
                notifyThread.join(500L);
            } catch (final InterruptedException ex) {}
        }
        notifyThread  = null;
        notifyHandler = null;
        if (transferHandler != null) {
            transferHandler.removeMessages(6);
            transferHandler.removeMessages(7);
        }
        if (transferThread != null) {
            transferThread.getLooper().quit();
            try {
                transferThread.join(500L);
            } catch (final InterruptedException ex) {}
        }
        transferThread  = null;
        transferHandler = null;
        if (interstitialHandler != null) {
            interstitialHandler.removeMessages(9);
            interstitialHandler.removeMessages(10);
        }
        if (interstitialThread != null) {
            interstitialThread.getLooper().quit();
            try {
                interstitialThread.join(500L);
            } catch (final InterruptedException ex) {}
        }
        interstitialThread  = null;
        interstitialHandler = null;
        if (resourceHandler != null) {
            resourceHandler.removeMessages(11);
        }
        if (resourceThread != null) {
            resourceThread.getLooper().quit();
            try {
                resourceThread.join(500L);
            } catch (final InterruptedException ex) {}
        }
        resourceThread  = null;
        resourceHandler = null;
        try {
            // Deletes leftover temporary downloads from the video and resource directories. Any
            // error here, such as a null directory path, is only printed.
            deleteTempFiles(new File(AdUtils.getVideoDirectory()).listFiles());
            deleteTempFiles(new File(AdUtils.getResourceDir()).listFiles());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // removes unfinished "%@%" download files
    private static void deleteTempFiles(final File[] files) {
        // listFiles returns null for a missing or non-directory path, which is skipped. A file
        // that cannot be deleted now is marked for deletion when the VM exits.
        if (files != null) {
            for (final File file : files) {
                if (file.getName().startsWith("%@%") && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }
}
