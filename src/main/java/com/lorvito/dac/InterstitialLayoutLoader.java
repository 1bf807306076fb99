/*
 * Downloads a background image for the interstitial layout with the given id and, only on success,
 * posts an updater to the activity's handler; on failure the layout keeps its background.
 */
package com.lorvito.dac;

/**
 * Internal class: loads and shows an image in interstitial layout.
 * 
 */
final class InterstitialLayoutLoader implements Runnable {

	private final String baseDir;

	private final String fileName;

	private final String url;

	private final int layoutId;

	final InterstitialActivity activity;

	InterstitialLayoutLoader(InterstitialActivity activity, String baseDir, String fileName, String url,
			int layoutId) {
		this.activity = activity;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.url = url;
		this.layoutId = layoutId;
	}

	@Override
	public final void run() {
		boolean downloaded = AdUtil.downloadFile(baseDir, fileName, url);
		if (downloaded) {
			activity.handler.post(new InterstitialLayoutUpdater(this, baseDir, fileName, layoutId));
		}
	}

}
