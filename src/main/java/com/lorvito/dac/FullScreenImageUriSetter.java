/*
 * Points the image view with the given id at the downloaded local file by URI, letting the view
 * decode it. The path joins baseDir and fileName with no separator, and a missing view is skipped.
 */
package com.lorvito.dac;

import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

/**
 * Internal class: updates the cached image in ad view
 * 
 */
final class FullScreenImageUriSetter implements Runnable {

	private FullScreenImageUriLoader loader;

	FullScreenImageUriSetter(FullScreenImageUriLoader loader, int viewId, String baseDir, String fileName) {
		this.loader = loader;
		this.viewId = viewId;
		this.baseDir = baseDir;
		this.fileName = fileName;
	}

	private final int viewId;

	private final String baseDir;

	private final String fileName;

	@Override
	public final void run() {
		ImageView imageView = loader.activity.findViewById(viewId);
		if (imageView != null) {
			imageView.setImageURI(Uri.fromFile(new File(baseDir + fileName)));
		}
	}

}
