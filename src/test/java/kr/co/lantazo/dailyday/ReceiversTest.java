/*
 * Exercises the two broadcast paths that run without the activity. One is the midnight alarm
 * PendingIntent armed by NotificationPlugin.setAlarm; the other is restoring events after boot,
 * package replacement or a change in exact-alarm permission. Each test stores events and widgets
 * through Events, delivers the broadcast and drains the main looper. It then checks the ongoing
 * notifications, the separate alert notifications, the re-armed alarm and the widget texts.
 */
package kr.co.lantazo.dailyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;


/** The midnight alarm and the boot restore, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private AlarmManager alarms;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    private static String daysAgo(int days) {
        return LocalDate.now().minusDays(days).toString();
    }

    private String alert(int idx) {
        // Alerts are posted under id 5000 plus the event idx on the notification channel, apart
        // from the ongoing event notification under the idx itself.
        Notification alert = notifications.getNotification(5000 + idx);
        assertEquals("notification", alert.getChannelId());
        return alert.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void midnightAlarmRearmsRefreshesAlertsAndUpdatesWidgets() throws Exception {
        // Widgets render with these first titles. Storage is then replaced, so the midnight run
        // must pick up the rename and the new alarm flags.
        Events.store(app, Events.event(1, "Wedding", daysAgo(0), 1, true), Events.event(2, "Baby", daysAgo(100), 2, false));
        int first = Events.widget(app, AppWidget.class, 1, Color.WHITE);
        int second = Events.widget(app, AppWidget2.class, 2, Color.WHITE);
        Events.store(app, Events.event(1, "Our wedding", daysAgo(0), 1, true),
                Events.event(2, "Baby", daysAgo(100), 2, false).put("alarmDay", true),
                Events.event(3, "Couple", LocalDate.now().minusYears(1).toString(), 7, false).put("alarmYear", true),
                Events.event(4, "Diet", daysAgo(50), 1, false).put("alarmDay", true).put("alarmYear", true));
        NotificationPlugin.setAlarm(app);
        // Takes the armed PendingIntent and then clears every alarm, so an alarm found afterwards
        // must have been re-armed by the midnight run.
        PendingIntent midnight = shadowOf(alarms).peekNextScheduledAlarm().operation;
        alarms.cancelAll();

        // Fires the alarm as Android would.
        midnight.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("Our wedding", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Event 1 is dated today and gets an alert without either flag. Event 2, with alarmDay and
        // 100 days past, gives D+100. Event 3, type 7 with alarmYear and one year past, gives the
        // year string with {{cnt}} set to 1. Event 4, 50 days past, gets no alert despite both
        // flags.
        assertEquals("D-day ", alert(1));
        assertEquals("D+100", alert(2));
        assertEquals(app.getString(R.string.year).replace("{{cnt}}", "1"), alert(3));
        assertNull(notifications.getNotification(5004));
        assertEquals("Our wedding", Events.widgetShows(app, first, R.id.appwidget_title, R.id.appwidget_delete));
        assertEquals("Baby", Events.widgetShows(app, second, R.id.appwidget2_title, R.id.appwidget_delete2));
    }

    @Test
    public void bootUpdateAndExactAlarmChangeRestoreEventsOtherActionsDoNot() throws Exception {
        Events.store(app, Events.event(1, "Trip", daysAgo(3), 1, true), Events.event(2, "Exam", daysAgo(3), 1, false));
        String[] restoring = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED};
        for (String action : restoring) {
            manager.cancelAll();
            alarms.cancelAll();
            // setPackage keeps the broadcast to this app's receivers.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // The action is passed as the failure message so a failing case names its broadcast.
            assertEquals(action, "D+3", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNull(action, notifications.getNotification(2));
            assertNotNull(action, shadowOf(alarms).peekNextScheduledAlarm());
        }

        manager.cancelAll();
        alarms.cancelAll();
        // LOCKED_BOOT_COMPLETED sent straight to BootReceiver restores nothing: no notification
        // and no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
