/*
 * Loads a native ad for one placement. load checks initialization and network, then hands the
 * shared MessageDispatcher an AdEvent that carries this loader, the placement id and a request
 * URL. Because the event carries the loader itself, the listener set through setListener is the
 * one notifyListener reaches. It must be set before load, because the offline path notifies at
 * once, inside load.
 */
package com.lorvito.dac.ad.display;

import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.MessageDispatcher;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.LorvitoAdListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fetches Native Ad Info
 */
@SuppressWarnings("unused")
public final class NativeAdLoader {

    private String placementId;
    private String iconSize;
    private LorvitoAdListener listener;

    public NativeAdLoader(String placementId, String iconSize) {
        this.listener = null;
        this.placementId = placementId;
        this.iconSize = iconSize;
    }

    /**
     * Called to load Native Ad
     */
    public final void load() {
        // An uninitialized context only logs; the listener is not called.
        boolean contextInitialized = AdUtils.isInitialized();
        if (!contextInitialized) {
            Log.e("Native", "Lorvito Context is not initialized! [Should call Lorvito.configure] ... ");
            return;
        }

        boolean hasNetwork = AdUtils.isNetworkAvailable();
        if (hasNetwork) {
            MessageDispatcher dispatcher = AdUtil.getDispatcher();
            AdEvent event = new AdEvent(this, placementId, buildRequestUrl(iconSize));
            dispatcher.sendAdEvent(event);
        } else {
            notifyListener(new LorvitoAd(placementId, 3, null));
        }

    }

    /**
     * Builds the GET query in a fixed order: app_token, bundle_id, the optional icon_size, os,
     * os_version, device_model, then the four device identifiers. Only device_model is
     * URL-encoded; every other value is appended exactly as AdUtils returns it. When
     * AdUtil.isEmpty reports iconSize empty, the icon_size pair is left out entirely.
     */
    private static String buildRequestUrl(String iconSize) {

        StringBuilder builder = new StringBuilder();

        builder.append("https://dap.promo-network.example/promotions/native");
        builder.append("?");

        builder.append("app_token=");
        builder.append(AdUtils.getAppToken());

        builder.append("&");
        builder.append("bundle_id");
        builder.append("=");
        builder.append(AdUtils.getBundleId());

        if (!AdUtil.isEmpty(iconSize)) {
            builder.append("&");
            builder.append("icon_size");
            builder.append("=");
            builder.append(iconSize);
        }

        builder.append("&");
        builder.append("os");
        builder.append("=");
        builder.append(AdUtils.getOs());

        builder.append("&");
        builder.append("os_version");
        builder.append("=");
        builder.append(AdUtils.getOsVersion());

        builder.append("&");
        builder.append("device_model");
        builder.append("=");

        // Every Java platform supports UTF-8, so the space-stripping fallback is not expected to
        // run. For example, a model "Model X 1" is encoded as "Model+X+1".
        String deviceModel;
        try {
            deviceModel = URLEncoder.encode(AdUtils.getDeviceModel(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            deviceModel = AdUtils.getDeviceModel().replaceAll(" ", "");
        }
        builder.append(deviceModel);

        // device info
        builder.append("&");
        builder.append("android_advertiser_id");
        builder.append("=");
        builder.append(AdUtils.getAdvertiserId());

        builder.append("&");
        builder.append("android_id");
        builder.append("=");
        builder.append(AdUtils.getAndroidId());

        builder.append("&");
        builder.append("android_imei");
        builder.append("=");
        builder.append(AdUtils.getImei());

        builder.append("&");
        builder.append("mac_address");
        builder.append("=");
        builder.append(AdUtils.getMacAddress());

        return builder.toString();
    }

    /**
     * Register Listener
     */
    public final NativeAdLoader setListener(LorvitoAdListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Listener exceptions are caught and logged so a failing callback does not propagate into the
     * caller. With no listener set, the result is dropped.
     */
    public final void notifyListener(LorvitoAd ad) {
        if (listener != null) {
            try {
                listener.onLorvitoAdAttemptFinished(ad);
            } catch (Exception e) {
                Log.e("Native", "Failed to call Listener ... ", e);
            }
        }
    }
}
