package br.fgv.fgv.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.fgv.fgv.activity.event.OnConnectionChanged;
import br.fgv.fgv.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * Posts OnConnectionChanged when the device's connectivity changes. The state current at
 * registration is not a change, so it is not posted.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        EventBus.getDefault().post(new OnConnectionChanged(Utils.isInternetAvailable(context)));
    }
}
