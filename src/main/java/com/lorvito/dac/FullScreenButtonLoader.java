package com.lorvito.dac;

/**
 * Internal class: loads and shows the button image of control button in the full screen player.
 * 
 */
final class FullScreenButtonLoader implements Runnable {

	/**
	 * Downloads a button image to baseDir plus fileName, then posts the background update.
	 */
	private final String baseDir;

	private final String fileName;

	private final String url;

	private final int buttonId;

	final FullScreenActivity activity;

	FullScreenButtonLoader(FullScreenActivity activity, String baseDir, String fileName, String url,
			int buttonId) {
		this.activity = activity;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.url = url;
		this.buttonId = buttonId;
	}

	@Override
	public final void run() {
		boolean downloaded = AdUtil.downloadFile(this.baseDir, this.fileName, this.url);
		// On a failed download nothing is posted and the button keeps its current background.
		if (downloaded) {
			activity.handler.post(new FullScreenButtonUpdater(this, this.baseDir, this.fileName, this.buttonId));
		}
	}

}
