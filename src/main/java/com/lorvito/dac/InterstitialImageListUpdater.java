/*
 * Shows one downloaded image in several image views of the interstitial activity, decoding the
 * file once and sharing the bitmap across the views.
 */
package com.lorvito.dac;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.List;

/**
 * Internal class: updates the cached image in ad view
 * 
 */
final class InterstitialImageListUpdater implements Runnable {

	private InterstitialImageListLoader loader;

	InterstitialImageListUpdater(InterstitialImageListLoader loader, List<Integer> imageIds, String baseDir,
			String fileName) {
		this.loader = loader;
		this.imageIds = imageIds;
		this.baseDir = baseDir;
		this.fileName = fileName;
	}

	private final List<Integer> imageIds;

	private final String baseDir;

	private final String fileName;

	@Override
	public final void run() {
		Bitmap bitmap = null;
		for (int viewId : imageIds) {
			// Decoding is lazy: a failed decode is retried for the next id, and an empty id list
			// decodes nothing.
			if(bitmap == null) {
				bitmap = BitmapFactory.decodeFile(this.baseDir + this.fileName);
			}
			if (bitmap != null) {
				// Ids with no matching view are skipped without stopping the loop.
				ImageView imageView = loader.activity.findViewById(viewId);
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

}
