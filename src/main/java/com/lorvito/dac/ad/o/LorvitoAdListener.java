package com.lorvito.dac.ad.o;

/**
 * Implemented by the host app and set through AdUtil.setAdListener or NativeAdLoader.setListener.
 */
public interface LorvitoAdListener {

    /**
     * Called with the outcome of every attempt, see LorvitoAd for the status codes.
     */
    void onLorvitoAdAttemptFinished(LorvitoAd ad);

    /**
     * Called once a video ad has started playing, after onLorvitoAdAttemptFinished with status 1.
     */
    void onLorvitoAdStarted(LorvitoAd ad);
}
