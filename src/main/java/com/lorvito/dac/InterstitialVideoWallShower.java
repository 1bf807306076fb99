package com.lorvito.dac;

/**
 * Internal class: shows ads in video wall slots
 * 
 */
final class InterstitialVideoWallShower implements Runnable {

	private InterstitialVideoWallLoader loader;

	InterstitialVideoWallShower(InterstitialVideoWallLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// Runs on the handler's thread after the loader has filled the slots.
		loader.activity.fillSlots();
	}

}
