/*
 * Gets a bitmap for a URL, first from the activity's soft-reference cache and otherwise from the
 * network. It then posts a setter to the activity's handler that shows it in the view with the
 * given id.
 */
package com.lorvito.dac;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;

/**
 * Internal class: loads and shows an image in the full screen ad.
 * 
 */
final class FullScreenImageLoader implements Runnable {

	private final String imageUrl;

	private final int viewId;

	final FullScreenActivity activity;

	FullScreenImageLoader(FullScreenActivity activity, String imageUrl, int viewId) {
		this.activity = activity;
		this.imageUrl = imageUrl;
		this.viewId = viewId;
	}

	@Override
	public final void run() {
		Bitmap bitmap = null;

		SoftReference<Bitmap> ref = activity.valuesMap.get(imageUrl);
		if (ref != null) {
			bitmap = ref.get();
		}

		if (bitmap == null) {
			int count = 0;
			// maximum retry times is 3
			while (count < 3) {
				bitmap = AdUtil.fetchBitmap(imageUrl);
				if (bitmap != null) {
					break;
				}

				count++;
				Log.w("FullScreen", "Try to re-fetch image [" + imageUrl + "] from server for " + count + " times ... ");
			}

			// Only successful fetches are cached, so a failed URL is fetched again next time.
			if (bitmap != null) {
				ref = new SoftReference<Bitmap>(bitmap);
				activity.valuesMap.put(imageUrl, ref);
			}
		}

		if (bitmap != null) {
			activity.handler.post(new FullScreenImageSetter(this, viewId, bitmap));
		}
	}

}
