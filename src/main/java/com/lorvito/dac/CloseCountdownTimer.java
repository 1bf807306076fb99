package com.lorvito.dac;

import android.os.CountDownTimer;

/**
 * The loading time-out: shows the end screen when the countdown ends while the video is still
 * preparing. Ticks every 1 s do nothing.
 */
final class CloseCountdownTimer extends CountDownTimer {
    private FullScreenActivity activity = null;

    CloseCountdownTimer(final FullScreenActivity parent, final long delay, final long unused) {
        super(delay, 1000L);
        activity = parent;
    }

    @Override
    public final void onTick(final long millisUntilFinished) {

    }

    @Override
    public final void onFinish() {
        if (activity.preparing) {
            activity.showEndScreen();
        }
    }
}
