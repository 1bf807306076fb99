package com.lorvito.dac.ad.o;

import com.lorvito.dac.ad.model.AdModel;

/**
 * Hands the host app the native ad that a LorvitoAd with status 1 carries.
 */
public final class Extra {

    private final AdModel ad;

    public Extra(AdModel ad) {
        this.ad = ad;
    }

    public final AdModel getAd() {
        return ad;
    }
}
