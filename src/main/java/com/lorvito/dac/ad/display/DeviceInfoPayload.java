/*
 * Builds a JSON object of device identifiers taken from AdUtils, plus the country and token given
 * at construction, for use as a device-information payload.
 */
package com.lorvito.dac.ad.display;

import org.json.JSONObject;

import com.lorvito.dac.core.AdUtils;

@SuppressWarnings("unused")
public final class DeviceInfoPayload {

    private String country;
    private String token;

    @SuppressWarnings("UnusedDeclaration")
    public DeviceInfoPayload() {
    }

    public DeviceInfoPayload(String country, String token) {
        this.country = country;
        this.token = token;
    }

    /**
     * If any put throws, filling stops and the object is returned with only the keys added so far,
     * so the result is never null. With the no-argument constructor, country and token are null.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {

            json.put("bundle_id", AdUtils.getBundleId());

            json.put("android_advertiser_id", AdUtils.getAdvertiserId());
            json.put("android_id", AdUtils.getAndroidId());
            json.put("android_imei", AdUtils.getImei());
            json.put("mac_address", AdUtils.getMacAddress());

            json.put("country", this.country);
            json.put("token", this.token);

            return json;
        } catch (Exception e) {
            return json;
        }
    }
}
