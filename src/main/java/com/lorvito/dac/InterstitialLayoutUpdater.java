/*
 * Decodes the downloaded file, sets it as the background of the layout with the given id and
 * applies the activity's overlay alpha to it. Nothing happens if decoding fails or the view is
 * absent.
 */
package com.lorvito.dac;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

/**
 * Internal class: updates the cached image in layout
 * 
 */
final class InterstitialLayoutUpdater implements Runnable {

	private InterstitialLayoutLoader loader;

	InterstitialLayoutUpdater(InterstitialLayoutLoader loader, String baseDir, String fileName, int layoutId) {
		this.loader = loader;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.layoutId = layoutId;
	}

	private final String baseDir;

	private final String fileName;

	private final int layoutId;

	@Override
	public final void run() {
		Bitmap bitmap = BitmapFactory.decodeFile(baseDir + fileName);
		if (bitmap != null) {
			RelativeLayout rl = loader.activity.findViewById(layoutId);
			if (rl != null) {
				InterstitialActivity.setBackgroundCompat(rl, new BitmapDrawable(loader.activity.getResources(), bitmap));
				// This must follow the background call, since getBackground returns the drawable
				// just set; Drawable alpha runs from 0 for transparent to 255 for opaque.
				rl.getBackground().setAlpha(loader.activity.overlayAlpha);
			}
		}
	}

}
