package com.lorvito.dac;

import android.content.Intent;

import com.lorvito.dac.ad.display.VideoAdInfo;

/**
 * Internal class: starts full screen ad display.
 * 
 */
final class InterstitialFullScreenStarter implements Runnable {

	private InterstitialActivity activity;

	private final VideoAdInfo adVideoInfo;

	InterstitialFullScreenStarter(InterstitialActivity activity, VideoAdInfo adVideoInfo) {
		this.activity = activity;
		this.adVideoInfo = adVideoInfo;
	}

	@Override
	public final void run() {
		// Started from the activity, so no new-task flag is needed. The video info travels as an
		// extra under "videoInfo".
		Intent intent = new Intent(activity.getBaseContext(), FullScreenActivity.class);
		// add video params
		intent.putExtra("videoInfo", adVideoInfo);
		// start fullscreen activity immediately
		activity.startActivity(intent);
	}

}
