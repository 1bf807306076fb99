/*
 * Requests video ads, stores each valid one in the activity's ad slot map and posts a shower to
 * fill the slots. Otherwise it posts the fallback that shows the no-ad text.
 */
package com.lorvito.dac;

import android.util.Log;

import com.lorvito.dac.ad.model.AdModel;

import java.util.List;

/**
 * Internal class: loads the video wall ads for interstitial ad.
 * 
 */
final class InterstitialVideoWallLoader implements Runnable {

	final InterstitialActivity activity;

	InterstitialVideoWallLoader(InterstitialActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			String jsonString = AdUtil.postJsonForResponse("https://api.example/promotions/video", AdUtil.buildAdRequest(
					3));
			List<AdModel> ads = AdUtil.parseAds(jsonString);
			int size = ads.size();
			// A missing slot map or an empty ad list goes straight to the fallback.
			if (activity.adSlots == null || size <= 0) {
				activity.handler.post(new InterstitialVideoWallFallback(this));
				return;
			}
			
			for (int i = 0; i < size; i++) {
				AdModel adModel = ads.get(i);
				if (adModel != null && adModel.isValid()) {
					// Keys are one-based by list position, so an invalid second ad leaves
					// slot_ad_2 unset while slot_ad_3 may still be filled.
					activity.adSlots.put("slot_ad_" + (i+1), ads.get(i));
				}
			}

			activity.handler.post(new InterstitialVideoWallShower(this));
		} catch (Exception e) {
			Log.e("Interstitial", "Failed to get interstitial video wall ads ... ", e);
			activity.handler.post(new InterstitialVideoWallFallback(this));
		}
	}

}
