/*
 * On click, opens the video's click URL with an ACTION_VIEW intent when the URL is present and
 * non-empty. It then sets exitAllowed and calls onBackPressed to leave the activity. The exit
 * happens even with no video info, an empty URL, or an intent failure, which is only logged.
 */
package com.lorvito.dac;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

final class OpenUrlClickListener implements  View.OnClickListener {
    private FullScreenActivity activity = null;

    OpenUrlClickListener(final FullScreenActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(final View v) {
        if (activity.videoInfo != null) {
            final String url = activity.videoInfo.getClickUrl();
            if (!AdUtil.isEmpty(url)) {
                try {
                    final Uri target = Uri.parse(url);
                    final Intent action = new Intent(Intent.ACTION_VIEW, target);
                    activity.startActivity(action);
                } catch (final Exception e) {
                    Log.e("FullScreen", "Failed to open url [" + url + "] ... ", e);
                }
            }
        }
        activity.exitAllowed = true;
        activity.onBackPressed();
    }
}
