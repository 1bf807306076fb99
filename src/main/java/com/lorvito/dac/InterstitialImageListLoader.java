/*
 * Downloads one image file and, on success, posts an updater to the activity's handler that shows
 * that same image in every image view whose id is in the list; a failed download posts nothing.
 */
package com.lorvito.dac;

import java.util.List;

/**
 * Internal class: loads and shows an image in the interstitial ad.
 * 
 */
final class InterstitialImageListLoader implements Runnable {
	private final String baseDir;

	private final String fileName;

	private final String url;

	private final List<Integer> imageIds;

	final InterstitialActivity activity;

	InterstitialImageListLoader(InterstitialActivity activity, String baseDir, String fileName, String url,
			List<Integer> imageIds) {
		this.activity = activity;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.url = url;
		this.imageIds = imageIds;
	}

	@Override
	public final void run() {
		boolean downloaded = AdUtil.downloadFile(this.baseDir, this.fileName, this.url);
		if (downloaded) {
			activity.handler.post(new InterstitialImageListUpdater(this, imageIds, baseDir, fileName));
		}
	}

}
