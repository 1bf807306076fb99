/*
 * Every broadcast received, whatever its action, makes AdUtils refresh the stored network state
 * using AdUtil's activity.
 */
package com.lorvito.dac.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.core.AdUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AdUtils.refreshNetworkState(AdUtil.getActivity());
    }
}
