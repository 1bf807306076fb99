package com.lorvito.dac.ad.display;

/**
 * Allows to configure ad request
 * e.g. network type / template id / mode
 */

@SuppressWarnings("unused")
public final class AdRequestOptions {

    private String network;
    private int templateId;
    private int mode;

    /**
     * Defaults are network "wifi", template id 0 and mode 3. There are no setters, so the values set at
     * construction last for the life of the instance.
     */
    public AdRequestOptions() {
        this.network = "wifi";
        this.templateId = 0;
        this.mode = 3;
    }

    public AdRequestOptions(String network, @SuppressWarnings("UnusedParameters") int updateDelay, @SuppressWarnings("UnusedParameters") int thresholdPercent, @SuppressWarnings("UnusedParameters") int adCountLimit, int templateId, int mode) {
        this.network = network;
        this.templateId = templateId;
        this.mode = mode;
    }

    /**
     * Fetch network field
     */
    public final String getNetwork() {
        return this.network;
    }

    /**
     * fetch template id option
     */
    public final int getTemplateId() {
        return this.templateId;
    }

    /**
     * fetch mode option
     */
    public final int getMode() {
        return this.mode;
    }
}
