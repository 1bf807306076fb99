/*
 * Updates the activity's countdown text once a second with the whole seconds of video left, read
 * from the media player's position rather than from the timer's own remaining time.
 */
package com.lorvito.dac;

import android.os.CountDownTimer;

/**
 * Internal class: shows count down while playing video.
 * 
 */
final class CountDownTextTimer extends CountDownTimer {

	private final int totalDuration;

	private FullScreenActivity activity;

	CountDownTextTimer(FullScreenActivity activity, long millisInFuture, long countDownInterval, int duration) {
		super(millisInFuture, 1000);
		this.activity = activity;
		this.totalDuration = duration;
	}

	@Override
	public void onFinish() {
		// do nothing here
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (activity.countdownText != null && activity.mediaPlayer != null) {
			try {
				// Integer division truncates, so a total of 30000 ms at position 12500 ms shows
				// 17.
				activity.countdownText.setText(String.valueOf((totalDuration - activity.mediaPlayer.getCurrentPosition()) / 1000));
			} catch (Exception e) {
				// do nothing
			}
		}
	}

}
