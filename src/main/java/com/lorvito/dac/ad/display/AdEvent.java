package com.lorvito.dac.ad.display;

/**
 * A native ad request: the loader to answer, its placement and the request URL. Sent to the
 * event worker as message 2.
 */
public final class AdEvent {

    private final NativeAdLoader loader;
    private final String adUnitId;
    private final String url;

    public AdEvent(NativeAdLoader loader, String adUnitId, String url) {
        this.loader = loader;
        this.adUnitId = adUnitId;
        this.url = url;
    }

    public final NativeAdLoader getLoader() {
        return loader;
    }

    public final String getAdUnitId() {
        return adUnitId;
    }

    public final String getUrl() {
        return url;
    }
}
