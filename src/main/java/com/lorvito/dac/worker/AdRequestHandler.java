/*
 * Handles two message codes on the looper's thread. Code 1 sends device identifiers to fetch the
 * remote configuration and stores it. It then asks the dispatcher for resources and an
 * interstitial, and for a transfer only when the current connection matches the configured
 * network. Code 2 fetches the ad list at an event's URL and reports the first ad, or a failure, to
 * the event's loader. Other codes are ignored.
 */
package com.lorvito.dac.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.display.AdEvent;
import com.lorvito.dac.ad.display.NativeAdLoader;
import com.lorvito.dac.ad.model.AdModel;
import com.lorvito.dac.ad.o.LorvitoAd;
import com.lorvito.dac.ad.o.Extra;
import com.lorvito.dac.core.AdUtils;

import java.util.List;

import org.json.JSONObject;

public final class AdRequestHandler extends Handler {

    public AdRequestHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // Before initialization or after opt-out the message is dropped and nothing is
                // sent.
                if (!AdUtils.isInitialized() || AdUtils.isOptedOut()) {
                    return;
                }

                JSONObject obj = new JSONObject();
                // A failure while filling fields is swallowed, so the request still goes out with
                // whatever fields were put before it.
                try {
                    obj.put("bundle_id", AdUtils.getBundleId());
                    obj.put("android_advertiser_id", AdUtils.getAdvertiserId());
                    obj.put("android_id", AdUtils.getAndroidId());
                    obj.put("android_imei", AdUtils.getImei());
                    obj.put("mac_address", AdUtils.getMacAddress());
                } catch (Exception ignore) {

                }
                String data = AdUtil.postJsonForResponse("https://tracking.adserver.example/config", obj);
                AdUtils.saveConfig(AdUtil.parseConfig(data));
                AdUtil.getDispatcher().requestResource();
                AdUtil.getDispatcher().requestInterstitial();
                // This reads back through getConfig the configuration saved just above, so saving
                // must come first.
                if (AdUtil.matchesNetworkType(AdUtils.getConfig().getNetwork(), AdUtils.getConnection())) {
                    AdUtil.getDispatcher().requestTransfer();
                }
                break;
            }
            case 2: {
                // Messages whose obj is not an AdEvent are dropped without notifying any loader.
                if (msg.obj == null || !(msg.obj instanceof AdEvent)) {
                    return;
                }

                AdEvent event = (AdEvent) msg.obj;
                String url = event.getUrl();
                String res = AdUtil.fetchText(url);
                List<AdModel> list = AdUtil.parseAds(res);
                // Only the first ad of the response is used
                AdModel ad = null;
                // An empty list leaves ad null, which takes the failure branch below.
                for (AdModel i : list) {
                    ad = i;
                    break;
                }
                NativeAdLoader loader = event.getLoader();
                // Without a loader the fetched result is discarded.
                if (loader != null) {
                    if (ad != null && ad.isValid()) {
                        // Status 1 carries the ad wrapped in Extra, while status 2 carries no
                        // extra. Only on success is the icon URL handed to the dispatcher.
                        loader.notifyListener(new LorvitoAd(event.getAdUnitId(), 1, new Extra(ad)));
                        AdUtil.getDispatcher().notifyUrl(ad.getNativeIconUrl());
                    } else {
                        loader.notifyListener(new LorvitoAd(event.getAdUnitId(), 2, null));
                    }
                }
                break;
            }
        }
    }
}
