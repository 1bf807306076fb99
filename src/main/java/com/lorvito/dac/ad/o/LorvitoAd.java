package com.lorvito.dac.ad.o;

/**
 * The result of one ad attempt, handed to the host's LorvitoAdListener. Status 1 is ready or
 * shown, 2 no ad, 3 no network, 4 network type not allowed. extra holds the native ad, else null.
 */
public final class LorvitoAd {

    private final String adId;
    private final int status;
    private final Extra extra;

    public LorvitoAd(String adId, int status, Extra extra) {
        this.adId = adId;
        this.status = status;
        this.extra = extra;
    }

    public final String getAdId() {
        return adId;
    }

    public final int getStatus() {
        return status;
    }

    public final Extra getExtra() {
        return extra;
    }
}
