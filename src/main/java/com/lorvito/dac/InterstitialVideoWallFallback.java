package com.lorvito.dac;

import android.view.View;

/**
 * Internal class: shows the no-ad text when the video wall has no ads.
 * 
 */
final class InterstitialVideoWallFallback implements Runnable {

	private InterstitialVideoWallLoader loader;

	InterstitialVideoWallFallback(InterstitialVideoWallLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// noAdText must already exist when this runs, or this throws.
		loader.activity.noAdText.setVisibility(View.VISIBLE);
	}

}
