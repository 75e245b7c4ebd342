/*
 * Tests the absence reminder. Starting MainActivity asks the server for the reminder interval and
 * schedules a repeating RTC_WAKEUP alarm. Firing that alarm's PendingIntent posts a notification
 * whose content intent opens the launcher activity. The second test stores an interval of 3 and an
 * unreachable endpoint, then calls NotificationHelper directly and expects the stored interval to
 * be used. absenceAlarm() finds the alarm by the action of its PendingIntent's saved intent.
 */
package br.fgv.fgv.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import br.fgv.fgv.TestSupport;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.NotificationHelper;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AbsenceNotificationTest {

    /**
     * The action carried by the alarm's intent; it picks the absence alarm out of every alarm
     * scheduled in the sandbox.
     */
    private static final String ACTION = "com.handcom.FGV012.ACTION_ALARM_NOTIFICATION";

    /** Job 17: the main screen's start sets the absence alarm; when it fires, a notification opens the app. */
    @Test
    public void alarmSetAtStartPostsANotificationThatOpensTheApp() throws Exception {
        CatalogServer server = TestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The alarm is scheduled only after the interval request has been answered, so the test
        // polls for it.
        assertTrue(TestSupport.waitFor(() -> absenceAlarm() != null, 10000));
        ShadowAlarmManager.ScheduledAlarm alarm = absenceAlarm();
        // Logged request lines begin with the method and path, so startsWith proves the interval
        // was asked for.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /TempoAusente/RetornaTempo")));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(TimeUnit.DAYS.toMillis(7), alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // Once the alarm is scheduled, the one-day check reports false, so the interval is not
        // requested again on the next start that same day.
        assertFalse("asked again only after a day", CatalogDaoUtils.spentADayTimeNotification(app));

        // send() fires the PendingIntent as AlarmManager would; the 200 ms wait below lets the
        // broadcast be handled before the notifications are read.
        alarm.operation.send();
        TestSupport.waitFor(() -> false, 200);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Catálogo", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Sentimos sua falta! Veja as novidades do catálogo.", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivityIntent());
        Intent opens = content.getSavedIntent();
        // Matching the launch intent's component proves that tapping the notification opens the
        // app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opens.getComponent());
    }

    /** With the server out of reach, the alarm repeats with the interval saved before. */
    @Test
    public void unreachableServerSchedulesWithTheSavedInterval() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored value counts days: 3 here must give an interval of TimeUnit.DAYS.toMillis(3),
        // 259200000 ms.
        CatalogDaoUtils.saveTimeNotification(app, 3);
        app.getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_endpoint", AboutActivityTest.unreachableUrl()).commit();
        // Called directly rather than through MainActivity, so only the scheduling path under the
        // unreachable endpoint runs.
        NotificationHelper.getSaveScheduleTimeNotification(app);
        assertTrue(TestSupport.waitFor(() -> absenceAlarm() != null, 10000));
        assertEquals(TimeUnit.DAYS.toMillis(3), absenceAlarm().interval);
    }

    private static ShadowAlarmManager.ScheduledAlarm absenceAlarm() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped before their saved intent's action is
            // read.
            if (alarm.operation != null && ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // null means the alarm is not scheduled yet, which the waits above poll on.
        return null;
    }
}
