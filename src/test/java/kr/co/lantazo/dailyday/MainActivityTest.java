/*
 * Starts MainActivity through its whole lifecycle with two stored events, one with notification on
 * and one with it off. It then checks what launching the app sets up: the Cordova plugin
 * registered as NotificationPlugin, a posted notification for the first event only, and an alarm
 * aimed at AlarmReceiver due at the next local midnight.
 */
package kr.co.lantazo.dailyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesPluginRestoresNotificationsAndArmsMidnightAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Events.store(app, Events.event(1, "Trip", "2030-01-01", 1, true), Events.event(2, "Exam", "2030-02-01", 1, false));

        // setup() runs create, start and resume, so all start-up work has finished before the
        // asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("NotificationPlugin") instanceof NotificationPlugin);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the event idx, which serves as the notification id.
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(notifications).getNotification(2));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour plus minute is zero only when both are zero, that is, exactly 00:00 in the default
        // time zone. The next check rules out a midnight that has already passed.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }
}
