package com.lorvito.dac;

import android.view.View;

/**
 * Internal class: this listener responds to the click action on the close button.
 * 
 */
final class InterstitialCloseClickListener implements View.OnClickListener {

	private InterstitialActivity activity;

	InterstitialCloseClickListener(InterstitialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Every click closes the ad with true; the clicked view is ignored.
		activity.closeAd(true);
	}

}
