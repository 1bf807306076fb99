/*
 * Downloads an image to baseDir plus fileName and, only when the download succeeds, posts a setter
 * to the interstitial activity's handler that shows the file by URI in the view with the given id.
 */
package com.lorvito.dac;

/**
 * Internal class: loads and shows an image in the interstitial ad.
 * 
 */
final class InterstitialImageUriLoader implements Runnable {

	private final String baseDir;

	private final String fileName;

	private final String url;

	private final int viewId;

	final InterstitialActivity activity;

	InterstitialImageUriLoader(InterstitialActivity activity, String baseDir, String fileName, String url, int viewId) {
		this.activity = activity;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.url = url;
		this.viewId = viewId;
	}

	@Override
	public final void run() {
		boolean downloaded = AdUtil.downloadFile(this.baseDir, this.fileName, this.url);
		if (downloaded) {
			activity.handler.post(new InterstitialImageUriSetter(this, viewId, baseDir, fileName));
		}
	}

}
