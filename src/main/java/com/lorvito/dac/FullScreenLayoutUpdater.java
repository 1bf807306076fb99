/*
 * Decodes the downloaded file and sets it as the background of the RelativeLayout with the given
 * id, using the activity's resources for the drawable. It does nothing if decoding fails or the
 * view is absent.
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
final class FullScreenLayoutUpdater implements Runnable {

	private FullScreenLayoutLoader loader;

	FullScreenLayoutUpdater(FullScreenLayoutLoader loader, String baseDir, String fileName, int layoutId) {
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
		// baseDir must end in a separator, since the two parts are joined directly.
		Bitmap bitmap = BitmapFactory.decodeFile(baseDir + fileName);
		if (bitmap != null) {
			RelativeLayout rl = loader.activity.findViewById(layoutId);
			if (rl != null) {
				FullScreenActivity.setViewBackground(rl, new BitmapDrawable(loader.activity.getResources(), bitmap));
			}
		}
	}

}
