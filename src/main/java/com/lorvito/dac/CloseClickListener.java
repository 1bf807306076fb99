/*
 * On click, sets the activity's exitAllowed flag first, then calls onBackPressed, so the back
 * handling sees the flag already set.
 */
package com.lorvito.dac;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private FullScreenActivity activity = null;

    CloseClickListener(final FullScreenActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(final View v) {
        activity.exitAllowed = true;
        activity.onBackPressed();
    }
}
