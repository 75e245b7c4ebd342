/*
 * Schedules a repeating reminder alarm and builds and posts notifications.
 * getSaveScheduleTimeNotification asks the service for the reminder interval in days. On success
 * it saves that interval locally and schedules with it; on an unsuccessful or failed call it falls
 * back to the saved interval. setAlarmNotification registers a repeating broadcast limited to this
 * app's package. showNotification picks one of three builders by SDK level. All three share title,
 * text, big-text style, icons and auto-cancel, with an accent color added from Lollipop and a
 * notification channel from Oreo.
 */
package br.fgv.fgv.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import br.fgv.fgv.R;
import br.fgv.fgv.webservice.FGVService;

import com.google.gson.JsonElement;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationHelper {

    public static final int DEFAULT_DAY = 7;
    /**
     * A fixed id means each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 102385;


    public static void getSaveScheduleTimeNotification(final Context context) {
        Callback<JsonElement> callback = new Callback<JsonElement>()
        {
            @Override
            public void success(JsonElement response, Response httpResponse) {
                if(Utils.isResponseSuccessful(response)) {
                    try {
                        // The interval is the first element's mensagem read as an int; a
                        // non-numeric string throws NumberFormatException, which is swallowed, so
                        // nothing is saved or rescheduled and any earlier alarm stays as it was.
                        int day = response.getAsJsonArray().get(0).getAsJsonObject().get(JSONHelper.KEY_MENSAGEM).getAsInt();
                        CatalogDaoUtils.saveTimeNotification(context, day);
                        setAlarmNotification(context, day);
                    } catch (NumberFormatException e){

                    }
                } else{
                    //Resposta sem sucesso: usa o intervalo salvo localmente.
                    setAlarmNotification(context, CatalogDaoUtils.getTimeNotification(context));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setAlarmNotification(context, CatalogDaoUtils.getTimeNotification(context));
            }
        };

        FGVService.getInstance(context).getTimeNotification(callback);
    }

    private static void setAlarmNotification(Context context, int day){
        Intent alarmIntent = new Intent("com.handcom.FGV012.ACTION_ALARM_NOTIFICATION");
        alarmIntent.setPackage(context.getPackageName());
        // Request code 0 and flags 0 yield the same PendingIntent on every call, so setRepeating
        // replaces the earlier alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1) * day);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // day is an int multiplied by a long, so the product is computed as a long.
        long schedule = day * TimeUnit.DAYS.toMillis(1);
        // The calendar already sits day days ahead and the interval is added again, so the first
        // alarm fires after 2 × day days: with day 7, first at 14 days, then every 7 days.
        long execution = calendar.getTimeInMillis() + schedule;

        if (alarmManager != null) {
            // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, execution, schedule, pendingIntent);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification makeNotificationSDK16OrHigher(Context context, PendingIntent pending, String title, String message) {
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(message));

        // The large icon comes from getNotificationIcon, which is the launcher icon below
        // Lollipop.
        builder.setSmallIcon(R.drawable.ic_notification);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                getNotificationIcon());
        builder.setLargeIcon(bitmap);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Notification makeNotificationSDK21OrHigher(Context context, PendingIntent pending, String title, String message) {
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.blue_3))
                .setStyle(new Notification.BigTextStyle().bigText(message));

        builder.setSmallIcon(R.drawable.ic_notification);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                getNotificationIcon());
        builder.setLargeIcon(bitmap);


        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * The builder's channel id must match the channel created below, or Oreo and later do not show
     * the notification; creating a channel whose id already exists keeps the user's settings for
     * it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification makeNotificationSDK26OrHigher(Context context, PendingIntent pending, String title, String message) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.blue_3))
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setChannelId("102385");


        builder.setSmallIcon(R.drawable.ic_notification);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                getNotificationIcon());
        builder.setLargeIcon(bitmap);
        CharSequence name = "default";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("102385", name, importance);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }


        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Lollipop and later get the large drawable, older versions the launcher mipmap.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification_large: R.mipmap.ic_launcher;
    }

    public static void showNotification(Context context, Intent selectIntent, String title, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with selectIntent's, so tapping opens the latest intent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // The checks run from the highest SDK down, so each device gets the newest builder it
        // supports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = makeNotificationSDK26OrHigher(context, pending, title, message);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = makeNotificationSDK21OrHigher(context, pending, title, message);
        } else {
            notification = makeNotificationSDK16OrHigher(context, pending, title, message);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
