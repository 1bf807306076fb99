/*
 * Runs after a button image has been downloaded: it decodes the file and sets it as the background
 * of the button with the given id in the full screen activity. It does nothing when decoding fails
 * or the view is missing.
 */
package com.lorvito.dac;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

/**
 * Internal class: updates the cached image in button background
 * 
 */
final class FullScreenButtonUpdater implements Runnable {

	private FullScreenButtonLoader loader;

	FullScreenButtonUpdater(FullScreenButtonLoader loader, String baseDir, String fileName, int buttonId) {
		this.loader = loader;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.buttonId = buttonId;
	}

	private final String baseDir;

	private final String fileName;

	private final int buttonId;

	@Override
	public final void run() {
		// The path is baseDir and fileName joined with no separator added, so baseDir must end in
		// one.
		Bitmap bitmap = BitmapFactory.decodeFile(this.baseDir + this.fileName);
		if (bitmap != null) {
			Button button = loader.activity.findViewById(buttonId);
			if (button != null) {
				FullScreenActivity.setViewBackground(button, new BitmapDrawable(loader.activity.getResources(), bitmap));
			}
		}
	}

}
