/*
 * On click, resets the full-screen activity's playback; then, only if it holds video info, shows
 * the video and plays it from that info. With no info, only the reset happens.
 */
package com.lorvito.dac;

import android.view.View;

final class ActionClickListener implements  View.OnClickListener {
    private FullScreenActivity activity = null;

    ActionClickListener(final FullScreenActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(final View v) {
        activity.resetPlayback();
        if (activity.videoInfo != null) {
            activity.showVideo();
            activity.playVideo(activity.videoInfo);
        }
    }
}
