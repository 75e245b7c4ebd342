package br.fgv.fgv.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.fgv.fgv.R;
import br.fgv.fgv.util.NotificationHelper;

/**
 * Receives the absence alarm set by NotificationHelper and shows the notification that opens the
 * app.
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent selectIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationHelper.showNotification(context, selectIntent,
                context.getString(R.string.app_name), context.getString(R.string.msg_notification_absence));
    }
}
