/*
 * Drives the NotificationPlugin and Clipboard plugins the way the web page does, by fetching them
 * from a running MainActivity's PluginManager and calling execute with JSON arguments. The call
 * helper turns Cordova's callback into a blocking result, then drains the main looper so posted
 * work has landed before the asserts; that work includes notifications, widget refreshes and
 * permission requests. Events and widgets are written into the app's preferences through Events.
 * Notification, alarm, power and permission state is read back from Robolectric shadows. Each test
 * starts its own activity with start, and tearDown takes it down again.
 */
package kr.co.lantazo.dailyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The web app's calls: plugins taken from the running activity's PluginManager, called as Cordova does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    /**
     * Fixed when the class loads, so events dated with it count as D-day.
     */
    private static final String TODAY = LocalDate.now().toString();

    private Application app;
    private ActivityController<MainActivity> controller;
    private SystemWebView webView;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Only tests that called start have a controller. Taking it through destroy stops that
        // activity from carrying over into the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Must run before call, because call builds its callback on the webView field set here from
     * the view with id 100.
     */
    private CordovaPlugin start(String feature) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(100);
        return webView.getCordovaWebView().getPluginManager().getPlugin(feature);
    }

    private PluginResult call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        // Completed by the first result the plugin sends, whether that comes from the calling
        // thread or a background thread.
        CompletableFuture<PluginResult> answer = new CompletableFuture<>();
        CallbackContext callback = new CallbackContext("NotificationPlugin1", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.complete(result);
            }
        };
        // execute must return true to claim the action; false means the plugin did not handle it.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        // Waits at most ten seconds, so a plugin that never answers fails the test instead of
        // hanging it.
        PluginResult result = answer.get(10, TimeUnit.SECONDS);
        // Runs main-thread work the plugin posted after answering, such as widget updates, so the
        // following asserts see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void assertOk(PluginResult result, String message) {
        // getStatus returns an int, hence the comparison with the ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Passing null skips the message check for actions that answer without text.
        if (message != null) assertEquals(message, result.getStrMessage());
    }

    private void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The user grants the permission that the activity asked for: CordovaActivity hands the result on. */
    private void grantAskedPermission(ShadowActivity.PermissionsRequest request) throws Exception {
        // The activity must have asked for POST_NOTIFICATIONS. The shadow grant comes first so
        // later permission checks pass, and forwarding the result through the activity is what
        // reaches the plugin. Afterwards three notification channels must exist.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        grantNotifications();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, notifications.getNotificationChannels().size());
    }

    private int widgetFor(int eventIdx) throws Exception {
        // Every widget in this class is an AppWidget2 with one fixed colour, so titles are read
        // from the appwidget2 views.
        return Events.widget(app, AppWidget2.class, eventIdx, 0xff00ff00);
    }

    private String widgetShows(int widgetId) {
        // Returns "deleted" instead of a title when the widget shows its deleted view.
        return Events.widgetShows(app, widgetId, R.id.appwidget2_title, R.id.appwidget_delete2);
    }

    @Test
    public void createPostsOrCancelsTheEventNotificationAndRefreshesItsWidget() throws Exception {
        grantNotifications();
        CordovaPlugin plugin = start("NotificationPlugin");
        // The widget first renders with the old title, then the stored title changes. A later
        // matching title therefore shows that create refreshed the widget.
        Events.store(app, Events.event(1, "Trip", TODAY, 1, true), Events.event(2, "Photo", TODAY, 1, true));
        int widgetId = widgetFor(1);
        Events.store(app, Events.event(1, "Trip to Jeju", TODAY, 1, true), Events.event(2, "Photo", TODAY, 1, true));
        // Puts photo.png in the app's files so that event 2 can name it as its icon.
        Events.photo(app, "photo.png");

        assertOk(call(plugin, "create", Events.event(1, "Trip to Jeju", TODAY, 1, true)), null);
        // An icon naming a file becomes a bitmap small icon, while a plain name such as
        // ic_calendar resolves to the drawable of that name.
        assertOk(call(plugin, "create", Events.event(2, "Photo", TODAY, 1, true).put("icon", "photo.png")), null);

        Notification trip = notifications.getNotification(1);
        assertEquals("event", trip.getChannelId());
        assertEquals("Trip to Jeju", trip.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("D-day", trip.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_calendar, trip.getSmallIcon().getResId());
        // The event notification is posted as ongoing.
        assertTrue((trip.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Icon.TYPE_BITMAP, notifications.getNotification(2).getSmallIcon().getType());
        assertEquals("Trip to Jeju", widgetShows(widgetId));

        // Calling create again with notification false cancels only that event's notification; the
        // other event's stays posted.
        assertOk(call(plugin, "create", Events.event(1, "Trip to Jeju", TODAY, 1, false)), null);
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void createWithoutPermissionAsksForItAndPostsOnceGranted() throws Exception {
        CordovaPlugin plugin = start("NotificationPlugin");
        // The event channel already exists before the plugin runs. grantAskedPermission still
        // expects three channels afterwards, so reusing that id must not add another.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("event", "Show on status bar", NotificationManager.IMPORTANCE_DEFAULT));

        // Without the permission, create still answers OK but posts nothing and asks for
        // POST_NOTIFICATIONS. The pending event is posted once the grant is forwarded.
        assertOk(call(plugin, "create", Events.event(3, "Wedding", TODAY, 2, true)), null);
        assertNull(notifications.getNotification(3));
        grantAskedPermission(shadowOf(controller.get()).getLastRequestedPermission());
        assertEquals("Wedding", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void removeCancelsOneEventOrSeveral() throws Exception {
        grantNotifications();
        Events.store(app, Events.event(1, "A", TODAY, 1, true), Events.event(2, "B", TODAY, 1, true),
                Events.event(3, "C", TODAY, 1, true), Events.event(4, "D", TODAY, 1, true));
        CordovaPlugin plugin = start("NotificationPlugin");
        int widgetId = widgetFor(1);
        assertEquals("A", widgetShows(widgetId));
        // Storage now lacks events 1 and 3, as it would after the page deleted them, so the widget
        // for event 1 finds no event.
        Events.store(app, Events.event(2, "B", TODAY, 1, true), Events.event(4, "D", TODAY, 1, true));

        // remove accepts a single idx as a number.
        assertOk(call(plugin, "remove", 1), null);
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
        assertEquals("deleted", widgetShows(widgetId));

        // remove also accepts a JSON array string of several idx values; event 4, which is not
        // listed, stays posted.
        assertOk(call(plugin, "remove", "[2,3]"), null);
        assertNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
        assertNotNull(notifications.getNotification(4));
    }

    @Test
    public void clearCancelsAllAndRefreshesEveryWidget() throws Exception {
        grantNotifications();
        Events.store(app, Events.event(1, "A", TODAY, 1, true), Events.event(2, "B", TODAY, 1, true));
        CordovaPlugin plugin = start("NotificationPlugin");
        int first = widgetFor(1);
        int second = widgetFor(2);
        // Passing no events stores an empty array, so every widget's event is gone when clear
        // refreshes them.
        Events.store(app);

        assertOk(call(plugin, "clear"), null);

        assertEquals(0, notifications.size());
        assertEquals("deleted", widgetShows(first));
        assertEquals("deleted", widgetShows(second));
    }

    @Test
    public void notificationPermissionIsReportedAskedForAndItsGrantRestoresEvents() throws Exception {
        CordovaPlugin plugin = start("NotificationPlugin");
        Events.store(app, Events.event(8, "Trip", TODAY, 1, true), Events.event(9, "Exam", TODAY, 1, false));

        assertOk(call(plugin, "hasPermissionNotifications"), "false");
        // The request answers OK at once. The user's answer arrives later through
        // grantAskedPermission.
        assertOk(call(plugin, "requestPermissionNotifications"), null);
        // Keeps the first request, because that is the one whose grant gets forwarded.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Asked again before the user answers: Android cancels the second request with empty results.
        assertOk(call(plugin, "requestPermissionNotifications"), null);
        // Nothing is posted while the permission is still pending.
        assertNull(notifications.getNotification(8));
        grantAskedPermission(asked);
        // The grant restores stored events with notification on (8) and skips the one with it off
        // (9).
        assertNotNull(notifications.getNotification(8));
        assertNull(notifications.getNotification(9));
        assertOk(call(plugin, "hasPermissionNotifications"), "true");
        // Once the permission is held, asking again returns an error with a fixed message instead
        // of OK.
        PluginResult again = call(plugin, "requestPermissionNotifications");
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        assertEquals("Permission has already been granted", again.getStrMessage());
    }

    @Test
    public void batteryOptimisationIsReportedAndItsSettingsOpen() throws Exception {
        CordovaPlugin plugin = start("NotificationPlugin");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        // The power shadow starts out not ignoring optimisations for this package.
        assertOk(call(plugin, "isIgnoringBatteryOptimizations"), "false");
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertOk(call(plugin, "isIgnoringBatteryOptimizations"), "true");

        assertOk(call(plugin, "actionBatterySettings"), null);
        // actionBatterySettings opens the system list of battery optimisation settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void exactAlarmPermissionIsReportedAndItsSettingsOpen() throws Exception {
        CordovaPlugin plugin = start("NotificationPlugin");

        // This setting on the shadow is static, so it is set right before each check.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertOk(call(plugin, "isEnableScheduleExactAlarm"), "false");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertOk(call(plugin, "isEnableScheduleExactAlarm"), "true");

        assertOk(call(plugin, "actionScheduleExactAlarmSettings"), null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The exact-alarm screen is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void reloadPostsTheNotificationsAgainAndArmsTheAlarm() throws Exception {
        grantNotifications();
        CordovaPlugin plugin = start("NotificationPlugin");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clears the alarm that start-up armed, so any alarm found afterwards must have been armed
        // by reload.
        alarms.cancelAll();
        Events.store(app, Events.event(5, "Gym", TODAY, 1, true), Events.event(6, "Tax", TODAY, 1, false));

        assertOk(call(plugin, "reload"), null);

        assertEquals("Gym", notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        // reload reposts only events with notification on.
        assertNull(notifications.getNotification(6));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void tapHandsTheEventToThePageOnceItIsReadyAndBringsTheAppUp() throws Exception {
        // The activity is started and then destroyed so the tap arrives with no MainActivity
        // running. controller is nulled so tearDown does not destroy it twice.
        start("NotificationPlugin");
        controller.pause().stop().destroy();
        controller = null;

        Intent tap = new Intent(app, NotificationActivity.class).putExtra("idx", 7);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
        // NotificationActivity finishes straight away after starting MainActivity with the tapped
        // idx.
        assertTrue(activity.isFinishing());
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());

        // MainActivity is rebuilt from exactly the intent NotificationActivity started, as Android
        // would do.
        controller = Robolectric.buildActivity(MainActivity.class, up).setup();
        webView = controller.get().findViewById(100);
        CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin("NotificationPlugin");
        // The idx reaches the page only after deviceready is executed.
        plugin.execute("deviceready", new JSONArray(), new CallbackContext("NotificationPlugin2", webView.getCordovaWebView()));
        shadowOf(Looper.getMainLooper()).idle();

        // The idx is delivered as a javascript: URL calling handleNotification with the idx as a
        // quoted string.
        assertEquals("javascript:handleNotification(\"7\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void clipboardPastesWhatWasCopied() throws Exception {
        CordovaPlugin clipboard = start("Clipboard");
        // Only the first result is kept, and pasting from an empty clipboard must produce
        // NO_RESULT.
        PluginResult[] empty = new PluginResult[1];
        clipboard.execute("paste", new JSONArray(), new CallbackContext("Clipboard2", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                if (empty[0] == null) empty[0] = result;
            }
        });
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), empty[0].getStatus());

        // copy answers with the copied text itself.
        assertOk(call(clipboard, "copy", "D-100 Trip"), "D-100 Trip");
        assertOk(call(clipboard, "paste"), "D-100 Trip");
        // An action the plugin does not know, such as cut, makes execute return false.
        assertFalse(clipboard.execute("cut", new JSONArray(), new CallbackContext("Clipboard1", webView.getCordovaWebView())));
    }
}
