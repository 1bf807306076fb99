package com.lorvito.dac.ad.display;

/**
 * Allows to configure ad request
 * e.g. network type / count / limit
 */

@SuppressWarnings("unused")
public final class AdRequestOptions {

    private String network;
    private int count;
    private int limit;

    /**
     * Defaults are network "wifi", count 0 and limit 3. There are no setters, so the values set at
     * construction last for the life of the instance.
     */
    public AdRequestOptions() {
        this.network = "wifi";
        this.count = 0;
        this.limit = 3;
    }

    public AdRequestOptions(String network, @SuppressWarnings("UnusedParameters") int countryIndex, @SuppressWarnings("UnusedParameters") int gotcha, @SuppressWarnings("UnusedParameters") int gotcha1, int count, int limit) {
        this.network = network;
        this.count = count;
        this.limit = limit;
    }

    /**
     * Fetch network field
     */
    public final String getNetwork() {
        return this.network;
    }

    /**
     * fetch count option
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * fetch limit option
     */
    public final int getLimit() {
        return this.limit;
    }
}
