/*
 * Runs on the activity's handler with a bitmap already fetched by the image loader and shows it in
 * the image view with the given id, skipping silently if that view is absent.
 */
package com.lorvito.dac;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Internal class: updates the cached image in ad view
 * 
 */
final class FullScreenImageSetter implements Runnable {

	private FullScreenImageLoader loader;

	FullScreenImageSetter(FullScreenImageLoader loader, int viewId, Bitmap bitmap) {
		this.loader = loader;
		this.viewId = viewId;
		this.bitmap = bitmap;
	}

	private final int viewId;

	private final Bitmap bitmap;

	@Override
	public final void run() {
		ImageView imageView = loader.activity.findViewById(viewId);
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

}
