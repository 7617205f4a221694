/*
 * Bridges a hybrid app's JavaScript layer to Android's notifications, alarms and home-screen
 * widgets. The execute entry point dispatches named actions onto the thread pool, where events
 * arriving as JSON are turned into ongoing status-bar notifications, cancelled, or used to refresh
 * the widgets linked to them. Static helpers read the saved event list and widget records from two
 * SharedPreferences files, so alarm and widget code can call them without a plugin instance. Day
 * counters such as "D-5" or "2 months 5 days" are computed fresh from today's date on every post.
 * A broadcast alarm at each local midnight lets that text be recomputed, and JavaScript calls made
 * before the web view is ready are queued until deviceready runs.
 */
package kr.co.lantazo.dailyday;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPlugin extends CordovaPlugin {

    private static final String NOTIFICATION_PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Each request code tells onRequestPermissionResult what to do on a grant: the create-event
     * code posts the pending notification, and the plain request code rebuilds every saved
     * notification.
     */
    private static final int NOTIFICATION_PERMISSION_CODE_CREATE_EVENT = 100;
    private static final int NOTIFICATION_PERMISSION_CODE_REQUEST = 101;

    /**
     * Values of an event's "type" field; getDateDiff and getDisplayLocaleDateFormat switch on
     * them, and any other value falls to their default branches.
     */
    public static final int EVENT_TYPE_D_DAY = 1;
    public static final int EVENT_TYPE_ANNIVERSARY = 2;
    public static final int EVENT_TYPE_MONTHLY = 3;
    public static final int EVENT_TYPE_ANNUALLY = 4;
    public static final int EVENT_TYPE_MONTHS_AND_DAYS = 5;
    public static final int EVENT_TYPE_LUNAR_CALENDAR = 6;
    public static final int EVENT_TYPE_YEARS_MONTHS_AND_DAYS = 7;

    /**
     * Names of the SharedPreferences files: widget records are keyed by WIDGET_PREFIX_KEY plus the
     * widget id, and the event list sits under the key "event" in the storage file.
     */
    public static final String WIDGET_PREFS_NAME = "Widget";
    public static final String STORAGE_PREFS_NAME = "NativeStorage";
    public static final String WIDGET_PREFIX_KEY = "appwidget_";

    public static final String TAG = "NotificationPlugin";

    /**
     * Static so that receivers and widgets without a plugin instance can read it through
     * getApplicationState; onPause and onDestroy set it, and onResume and deviceready clear it.
     */
    protected static Boolean isInBackground = true;
    /**
     * Static copy of the web view, so the static sendJavascript can run scripts for callers that
     * have no plugin instance.
     */
    private static CordovaWebView webView = null;
    /**
     * Gates sendJavascript: while false, scripts go into eventQueue instead of the web view.
     */
    private static Boolean deviceready = false;

    private static final SolarToLunar solarToLunar = new SolarToLunar();
    /**
     * Holds script strings built while the page is not ready; deviceready drains it in order and
     * then clears it, and both run under the class lock.
     */
    private static final ArrayList<String> eventQueue = new ArrayList<String>();

    /**
     * Event JSON from the latest enabled "create" call, kept so that a permission grant arriving
     * later in onRequestPermissionResult can post that same notification.
     */
    private JSONObject notificationParams = null;

    /**
     * Reposts every enabled notification and schedules the next midnight alarm as soon as the
     * plugin loads, before any JavaScript call arrives.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        NotificationPlugin.webView = super.webView;
        restoreEvent(cordova.getActivity());
        Log.d(TAG, "Notification Plugin initialize");
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     *
     * @param multitasking Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        isInBackground = true;
    }

    /**
     * Called when the activity will start interacting with the user.
     *
     * @param multitasking Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        isInBackground = false;
        deviceready();
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Resetting the ready flag makes any later fireEvent queue its script rather than call a
        // web view that is being torn down.
        deviceready = false;
        isInBackground = true;
    }

    /**
     * Each asynchronous branch returns true at once and reports through the callback from a pool
     * thread; an unknown action returns false.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "Notification Plugin Action : " + action);

        if ("create".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    // The event object must hold "idx" as a numeric string and a boolean
                    // "notification"; a missing key throws and reaches the error callback.
                    JSONObject json = args.optJSONObject(0);
                    int idx = Integer.parseInt(json.getString("idx"));
                    boolean isEnableNotification = json.getBoolean("notification");
                    NotificationManager notificationManager =
                            (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The JSON is stored before the permission check, so a denied-then-granted
                    // request still finds the event to post.
                    if(isEnableNotification) {
                        notificationParams = json;
                        if(hasPermissionNotifications()) {
                            setNotification(cordova.getActivity(), json);
                        } else {
                            requestPermissionNotifications(NOTIFICATION_PERMISSION_CODE_CREATE_EVENT);
                        }
                    } else {
                        // A disabled event still prompts for the permission if it is missing, then
                        // removes any notification already shown under the event's id.
                        if(!hasPermissionNotifications()) {
                            requestPermissionNotifications(NOTIFICATION_PERMISSION_CODE_REQUEST);
                        }
                        notificationManager.cancel(idx);
                    }
                    // Widgets showing this event are redrawn whether the notification was posted,
                    // deferred or cancelled.
                    checkUpdateWidget(idx, cordova.getActivity(), false);
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if ("remove".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    NotificationManager notificationManager =
                            (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The first argument is either a single integer id or a string holding a JSON
                    // array of ids, such as "[3,7]", which is parsed and handled one id at a time.
                    if(args.get(0) instanceof Integer) {
                        int idx = args.getInt(0);
                        notificationManager.cancel(idx);
                        checkUpdateWidget(idx, cordova.getActivity(), false);
                    } else {
                        JSONArray idxArray = new JSONArray(args.getString(0));
                        for (int i = 0; i < idxArray.length(); i++) {
                            notificationManager.cancel(idxArray.getInt(i));
                            checkUpdateWidget(idxArray.getInt(i), cordova.getActivity(), false);
                        }
                    }
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if ("clear".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    Log.d(TAG, "Notification all remove");
                    NotificationManager notificationManager =
                            (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    // With all set to true every widget is redrawn, so the id passed here is never
                    // compared.
                    checkUpdateWidget(99999, cordova.getActivity(), true);
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        }else if("isIgnoringBatteryOptimizations".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    PowerManager pm = (PowerManager)cordova.getActivity().getSystemService(Context.POWER_SERVICE);
                    // The result is sent as the string "true" or "false", not as a JSON boolean.
                    callbackContext.success(String.valueOf(pm.isIgnoringBatteryOptimizations(cordova.getActivity().getPackageName())));
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        }else if("actionBatterySettings".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if("hasPermissionNotifications".equals(action)) {
            callbackContext.success(String.valueOf(hasPermissionNotifications()));
            return true;
        } else if("requestPermissionNotifications".equals(action)) {
            // Any text other than "success", including the already-granted message, goes to the
            // error callback; the user's choice itself arrives later in onRequestPermissionResult.
            String result = requestPermissionNotifications(NOTIFICATION_PERMISSION_CODE_REQUEST);
            if(result.equals("success"))  callbackContext.success();
            else callbackContext.error(result);
            return true;
        } else if("isEnableScheduleExactAlarm".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    // Below API 31 exact alarms need no special access, so "true" is reported
                    // without asking the system.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
                        callbackContext.success(String.valueOf(alarmManager.canScheduleExactAlarms()));
                    } else {
                        callbackContext.success("true");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if("actionScheduleExactAlarmSettings".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent intent = new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + cordova.getActivity().getPackageName())
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        cordova.getActivity().startActivity(intent);
                        callbackContext.success();
                    } else {
                        callbackContext.error("Call requires API level 31");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if("reload".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    restoreEvent(cordova.getActivity());
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    callbackContext.error(ex.getMessage());
                }
            });
            return true;
        } else if ("deviceready".equals(action)) {
            deviceready();
            return true;
        }
        return false;
    }

    /**
     * Redraws widgets by scanning every record in the widget file; each value is JSON with
     * "event_idx", "layout" and "idx" (the widget id). Layout 1 goes to AppWidget and any other
     * layout to AppWidget2. With all false only records whose event_idx equals idx are redrawn.
     */
    static void checkUpdateWidget(int idx, Context context, boolean all) {
        Log.d(TAG, "이벤트 idx : " + idx);
        SharedPreferences widgetStorage = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> keyValue = widgetStorage.getAll();
        // An empty file means no widgets are placed, so the AppWidgetManager is never fetched.
        if(keyValue.size() == 0) return;
        for(Map.Entry<String, ?> entry : keyValue.entrySet()) {
            try {
                JSONObject item = new JSONObject(entry.getValue().toString());
                int event_idx = item.getInt("event_idx");
                if(all || event_idx == idx){
                    int layout = item.getInt("layout");
                    int idx_widget = item.getInt("idx");
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    if(layout == 1){
                        AppWidget.updateAppWidget(context, appWidgetManager, idx_widget);
                    } else {
                        AppWidget2.updateAppWidget(context, appWidgetManager, idx_widget);
                    }
                }
            } catch (JSONException e) {
                // A record that fails to parse or lacks a field is logged and skipped, and the
                // loop moves on to the rest.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the saved record for a removed widget id; unknown ids are ignored.
     */
    static void onDeleteWidget(Context context, int idx) {
        SharedPreferences widgetStorage = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        if(widgetStorage.contains(WIDGET_PREFIX_KEY + idx)) {
            Log.d(TAG, "위젯 삭제 idx: " + idx);
            SharedPreferences.Editor editor = widgetStorage.edit();
            editor.remove(WIDGET_PREFIX_KEY + idx);
            editor.apply();
        }
    }

    /**
     * Returns the saved event linked to a widget, with the widget's "color" added. It is null when
     * the widget has no record or any JSON fails to parse, and an empty object when no saved event
     * has a matching "idx".
     */
    static JSONObject getEventFromWidgetId(Context context, int idx) {
        SharedPreferences widgetStorage = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences storage = context.getSharedPreferences(STORAGE_PREFS_NAME, Context.MODE_PRIVATE);
        if(widgetStorage.contains(WIDGET_PREFIX_KEY + idx)) {
            try {
                JSONObject widget = new JSONObject(widgetStorage.getString(WIDGET_PREFIX_KEY + idx, ""));
                int event_idx = widget.getInt("event_idx");
                // Each element of the stored event array is read as a string and parsed as its own
                // JSON object.
                JSONArray eventArray = new JSONArray(storage.getString("event", ""));
                JSONObject returnValue = new JSONObject();
                for (int i = 0; i < eventArray.length(); i++) {
                    if (event_idx == new JSONObject(eventArray.getString(i)).getInt("idx")) {
                        returnValue = new JSONObject(eventArray.getString(i));
                        returnValue.put("color", widget.getInt("color"));
                        break;
                    }
                }
                return returnValue;
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Schedules one broadcast to AlarmReceiver at the next local midnight. Request code 0 and the
     * same intent yield an equal PendingIntent each time, so a new call replaces the earlier alarm
     * rather than adding another.
     */
    static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // HOUR set to 0 together with AM gives 00:00:00; adding a day then moves to the start of
        // tomorrow, and Calendar rolls month and year ends over.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later, without exact-alarm access, an inexact alarm is used, which
                // the system may deliver later than midnight.
                if(alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with deviceready so a script cannot be added to the queue while it is being
     * drained.
     */
    private static synchronized void sendJavascript(final String js) {
        Log.d(TAG, "device readay : " + deviceready);
        if (!deviceready) {
            eventQueue.add(js);
            return;
        }
        Runnable jsLoader = () -> webView.loadUrl("javascript:" + js);

        // Runs the script through the web view's post(Runnable) found by reflection; if that
        // method is absent or invoking it throws, the script runs via the Activity's UI thread
        // instead.
        try {
            //noinspection JavaReflectionMemberAccess,ConstantConditions
            webView.getClass().getMethod("post", Runnable.class).invoke(webView, jsLoader);
        } catch (Exception e) {
            ((Activity) (webView.getContext())).runOnUiThread(jsLoader);
        }
    }

    /**
     * Marks the page ready before the loop, so each queued script passes straight through
     * sendJavascript rather than being queued again.
     */
    private static synchronized void deviceready() {
        isInBackground = false;
        deviceready = true;
        Log.d(TAG, "eventQueue : " + Arrays.toString(eventQueue.toArray()));
        for (String js : eventQueue) {
            Log.d(TAG, "event : " + js);
            sendJavascript(js);
        }
        eventQueue.clear();
    }

    static String getApplicationState() {
        return (isInBackground) ? "background" : "foreground";
    }

    /**
     * Wraps the data as a quoted JavaScript string literal passed to the page's handleNotification
     * function.
     */
    static void fireEvent(String data) {
        String js = "handleNotification(" + JSONObject.quote(data) + ")";
        sendJavascript(js);
    }

    /**
     * Rebuilds the app's notification state after startup, a reload or a permission grant: it sets
     * the midnight alarm, then reposts each saved event whose "notification" flag is true.
     */
    public static void restoreEvent(Context context) {
        setAlarm(context);
        SharedPreferences storage = context.getSharedPreferences(STORAGE_PREFS_NAME, Context.MODE_PRIVATE);
        try {
            if(storage.contains("event")){
                JSONArray eventArray = new JSONArray(storage.getString("event", ""));
                for (int i = 0; i < eventArray.length(); i++) {
                    JSONObject item = new JSONObject(eventArray.getString(i));
                    if (item.getBoolean("notification")){
                        setNotification(context, item);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the counter text for an event from its "yyyy-MM-dd" date. diffDate returns today
     * minus the target in days, so a past date is positive and a future one negative. Any failure
     * outside the months-and-days branch yields "D-0".
     */
    public static String getDateDiff(String date, int eventType, boolean isOneDay, Context context) {
        String strDiff = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date sysdate = new Date();
        String curDate = simpleDateFormat.format(sysdate);
        try {
            switch (eventType) {
                case EVENT_TYPE_D_DAY: case EVENT_TYPE_ANNIVERSARY:
                    if(!curDate.equals(date)) {
                        int diff = diffDate(date);
                        // An isOneDay anniversary counts its first day as day 1: a date three days
                        // ago gives diff 3, then 4, shown as "D+4".
                        if(eventType == EVENT_TYPE_ANNIVERSARY && diff > 0 && isOneDay){
                            diff = diff + 1;
                        }
                        // A negative diff already carries its minus sign, so five days ahead gives
                        // "D-5".
                        strDiff = diff > 0 ? "D+" + diff : "D" + diff;
                    } else if(eventType == EVENT_TYPE_ANNIVERSARY && isOneDay) {
                        strDiff = "D+1";
                    } else {
                        strDiff = "D-day";
                    }
                    break;
                case EVENT_TYPE_MONTHLY:
                    Calendar cal = Calendar.getInstance();
                    // Only the day of month of the stored date matters for monthly events.
                    int from_day = Integer.parseInt(date.split("-")[2]);
                    int cur_day = cal.get(Calendar.DATE);

                    if (from_day == cur_day) { // 같은 날
                        strDiff = "D-day";
                    } else if(from_day > cur_day) { // 아직 도래안함
                        strDiff = "D-" + (from_day - cur_day);
                    } else { // 이번 달은 지남 -> 다음달 해당날짜 구하기.
                        // Already passed this month: the same day next month is built, and
                        // Calendar carries December over into January. Stored day 5 on day 10 of a
                        // 31-day month gives diffDate -26, shown as "D-26".
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                        cal.set(Calendar.DAY_OF_MONTH, from_day);
                        date = simpleDateFormat.format(cal.getTime());
                        int diff = diffDate(date);
                        strDiff = "D" + diff;
                    }
                    break;
                case EVENT_TYPE_ANNUALLY: case EVENT_TYPE_LUNAR_CALENDAR:
                    cal = Calendar.getInstance();
                    // This year's occurrence is built from the stored month and day; lunar events
                    // pass it through SolarToLunar before it is compared with today.
                    String newDate = cal.get(Calendar.YEAR) + "-" + date.split("-")[1] + "-" + date.split("-")[2];
                    if (eventType == EVENT_TYPE_LUNAR_CALENDAR) {
                        newDate = solarToLunar.solarToLunar(newDate);
                    }
                    if (newDate.equals(curDate)) { //같은날
                        strDiff = "D-day";

                    } else {
                        int diffDate = diffDate(newDate);
                        // A negative difference means this year's date is still ahead; zero or
                        // more means it has passed, so next year's occurrence is counted instead.
                        if (diffDate < 0) {
                            strDiff = "D" + diffDate;
                        } else { // 이미 지남 -> 내년 해당날짜 구하기.
                            if (eventType == EVENT_TYPE_LUNAR_CALENDAR) {
                                String nextDate = cal.get(Calendar.YEAR) + 1 + "-" + date.split("-")[1] + "-" + date.split("-")[2];
                                nextDate = solarToLunar.solarToLunar(nextDate);
                                int diff = diffDate(nextDate);
                                strDiff = "D" + diff;
                            } else {
                                String nextDate = cal.get(Calendar.YEAR) + 1 + "-" + date.split("-")[1] + "-" + date.split("-")[2];
                                int diff = diffDate(nextDate);
                                strDiff = "D" + diff;
                            }
                        }
                    }
                    break;
                case EVENT_TYPE_MONTHS_AND_DAYS: case EVENT_TYPE_YEARS_MONTHS_AND_DAYS:
                    try {
                        // The event date counts as day 1, so today gives "1" plus the day string,
                        // and tomorrow (diffDate -1) gives "-1" plus the day string.
                        if(curDate.equals(date)) {
                            strDiff = "1" + context.getResources().getString(R.string.day);
                        } else if(diffDate(date) == -1){
                            strDiff = "-1" + context.getResources().getString(R.string.day);
                        } else {
                            Map<String, Integer> calcDate = monthAndDays(date);
                            // isAfter 0 marks a date still ahead, shown with a leading minus sign.
                            strDiff = calcDate.get("isAfter") == 0 ? "-" : "";
                            if(eventType == EVENT_TYPE_MONTHS_AND_DAYS) {
                                if(calcDate.get("diffMonth") != 0) {
                                    strDiff += calcDate.get("diffMonth") + context.getResources().getString(R.string.month) + " ";
                                }
                            } else {
                                // Whole months split into years and months, so 14 months shows as
                                // 1 year-short string and 2 months.
                                int diffYear = calcDate.get("diffMonth")/12;
                                int diffMonth = calcDate.get("diffMonth")%12;
                                if(diffYear != 0 ) {
                                    strDiff += diffYear + context.getResources().getString(R.string.year_short) + " ";
                                }
                                if(diffMonth != 0 ) {
                                    strDiff += diffMonth + context.getResources().getString(R.string.month) + " ";
                                }
                            }
                            if(calcDate.get("diffDay") != 0) {
                                strDiff += calcDate.get("diffDay") + context.getResources().getString(R.string.day);
                            }
                            // When every part is zero the text falls back to a count of one day.
                            if(strDiff.equals("")) strDiff = "1" + context.getResources().getString(R.string.day);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    }
                    break;
                default:
                    strDiff = "D-0";
            }
        } catch (Exception e) {
            strDiff = "D-0";
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        return strDiff;
    }

    /**
     * Splits the span between the given date and now into whole months plus days, counting both
     * end days. Returned keys: "isAfter" (1 when the date has passed, 0 when it is more than a day
     * ahead), "diffMonth" and "diffDay". A date on day 11 of month A, with today on day 15 of
     * month A+2, gives 2 months and 5 days.
     */
    public static Map<String, Integer> monthAndDays(String date) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, Integer> result = new HashMap<>();
        result.put("isAfter", 1);
        Date endDate = simpleDateFormat.parse(date);
        Date startDate = new Date();

        Calendar cal1 = new GregorianCalendar();
        if (endDate != null) {
            cal1.setTime(endDate);
        }
        // Stepping the start back one day makes the range include the event day itself, so the
        // example starts on day 10 of A.
        cal1.add(Calendar.DAY_OF_MONTH, -1);

        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(startDate);

        // For a date still ahead the ends are swapped: now becomes the start and the date plus one
        // day the end, so the same counting runs forward.
        if(cal1.after(cal2)) {
            cal1.setTime(startDate);
            if (endDate != null) {
                cal2.setTime(endDate);
            }
            cal2.add(Calendar.DAY_OF_MONTH, 1);
            result.put("isAfter", 0);
        }

        // Both ends shift back by day1 - 1 so the start lands on the first of a month; in the
        // example the start becomes day 1 of A and the end day 6 of A+2.
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        if (day1 == cal1.getActualMaximum(Calendar.DAY_OF_MONTH)) day1 = 0; // 말일은 다음 달 0일로 센다

        cal1.add(Calendar.DAY_OF_MONTH, -day1 + 1);
        cal2.add(Calendar.DAY_OF_YEAR, -day1 + 1);

        int diffMonth = 0;
        // Counts month starts up to the end including the first one; the example reaches 3 before
        // passing day 6 of A+2, then steps back to day 1 of A+2.
        while (!cal1.after(cal2)) {
            cal1.add(Calendar.MONTH, 1);
            diffMonth++;
        }
        cal1.add(Calendar.MONTH, -1);

        // Starting at -1, this counts the days from the last month start up to the end; the
        // example steps days 1 to 6 and ends at 5.
        int diffDay = -1;
        while (!cal1.after(cal2)) {
            cal1.add(Calendar.DAY_OF_YEAR, 1);
            diffDay++;
        }
        cal1.add(Calendar.DAY_OF_YEAR, -1);

        int maxDay = cal2.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Remaining days that fill the end's whole month become that month; otherwise the month
        // count drops by one to cancel the first month start counted above, so the example gives 2
        // months.
        if (diffDay >= maxDay) {
            diffDay -= maxDay;
        } else {
            diffMonth--;
        }
        result.put("diffMonth", diffMonth);
        result.put("diffDay", diffDay);
        return result;
    }

    /**
     * Returns today minus the given "yyyy-MM-dd" date in whole days, or 0 for null; a date three
     * days ago gives 3. Text without two dashes or with non-numeric parts throws.
     */
    public static int diffDate(String to_date) {
        if(to_date == null) return 0;
        else to_date = to_date.trim();
        int pos1 = to_date.indexOf("-");
        int pos2 = to_date.lastIndexOf("-");

        int year = Integer.parseInt(to_date.substring(0, pos1));
        int mon = Integer.parseInt(to_date.substring(pos1 + 1, pos2));
        int day = Integer.parseInt(to_date.substring(pos2 + 1));

        // Both calendars keep the current time of day, since set(year, month, day) leaves the time
        // fields alone, so dividing each by a day's milliseconds counts whole days between them.
        long msDate = (1000 * 60 * 60 * 24);
        GregorianCalendar thisDate = new GregorianCalendar();
        long lcu_date = thisDate.getTimeInMillis() / msDate;

        GregorianCalendar toDate = new GregorianCalendar();
        toDate.set(year, mon - 1, day);
        long lset_date = toDate.getTimeInMillis() / msDate;

        return (int)(lcu_date - lset_date);
    }

    /**
     * Posts or replaces the ongoing notification for one event under its "idx" as notification id,
     * the same id that cancel uses. Missing fields throw a RuntimeException before anything is
     * shown.
     */
    public static void setNotification(Context context, JSONObject event) {
        int eventIdx;
        String image, title, date;
        int type;
        boolean isOneDay;
        try {
            eventIdx = event.getInt("idx");
            image = event.getString("icon");
            title = event.getString("title");
            date = event.getString("date");
            type = event.getInt("type");
            isOneDay = event.getBoolean("isOneDay");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Using the event id as request code keeps each event's PendingIntent separate, so tapping
        // opens NotificationActivity with that event's idx.
        intent.putExtra("idx", eventIdx);

        PendingIntent contentIntent;
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S){
            contentIntent = PendingIntent.getActivity(context, eventIdx, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            contentIntent = PendingIntent.getActivity(context, eventIdx, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        RemoteViews customLargeView = new RemoteViews(context.getPackageName(), R.layout.notification_large);

        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, getDateDiff(date, type, isOneDay, context));

        customLargeView.setTextViewText(R.id.title, title);
        customLargeView.setTextViewText(R.id.text, getDateDiff(date, type, isOneDay, context));
        customLargeView.setTextViewText(R.id.date, getDisplayLocaleDateFormat(context, type, date));

        // The builder uses the "event" channel created by createNotificationChannel; posting
        // before that channel exists does not show on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "event");
        builder.setContentTitle(title);
        builder.setContentText(getDateDiff(date, type, isOneDay, context));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setChannelId("event");
        builder.setShowWhen(false);
        builder.setSilent(true);

        // Icon names beginning "ic_" are looked up as drawable resources; any other name is read
        // as an image file in the app's files directory.
        if(image.startsWith("ic_")) {
            int resId = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
            contentView.setImageViewResource(R.id.image, resId);
            customLargeView.setImageViewResource(R.id.image, resId);
            builder.setSmallIcon(resId);
        } else {
            File imageFile = new File(context.getFilesDir() + File.separator + image);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), bitmapOptions);
            builder.setSmallIcon(IconCompat.createWithBitmap(bitmap));
            contentView.setImageViewBitmap(R.id.image, bitmap);
            customLargeView.setImageViewBitmap(R.id.image, bitmap);
        }
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(contentView);
        builder.setCustomBigContentView(customLargeView);

        Notification notification = builder.build();
        // Assigning the flag replaces whatever flags the builder set, leaving only the ongoing
        // flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(eventIdx, notification);
    }

    /**
     * Creates the three channels this class posts to ("event", "notification" and "event_hide"),
     * skipping any whose id already exists so user changes to them are kept.
     */
    public static void createNotificationChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        HashMap<String, Boolean> hashId = new HashMap<>();
        hashId.put("event", false);
        hashId.put("notification", false);
        hashId.put("event_hide", false);
        for(NotificationChannel channel : channels) {
            if(hashId.containsKey(channel.getId())) {
                hashId.replace(channel.getId(), true);
            }
        }
        channels = new ArrayList<>();
        if(Boolean.FALSE.equals(hashId.get("event"))) {
            NotificationChannel channel = new NotificationChannel(
                    "event",
                    "Show on status bar",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Show Event On The Notification bar");
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channels.add(channel);
        }
        if(Boolean.FALSE.equals(hashId.get("notification"))) {
            NotificationChannel channel = new NotificationChannel(
                    "notification",
                    "Alarm event",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Receive notifications about events");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            channels.add(channel);
        }
        if(Boolean.FALSE.equals(hashId.get("event_hide"))) {
            NotificationChannel channel = new NotificationChannel(
                    "event_hide",
                    "Show on status bar(Hide icon)",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channels.add(channel);
        }
        if(channels.size() > 0) {
            notificationManager.createNotificationChannels(channels);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A grant from the create path posts only the pending event; a grant from the plain
        // request path rebuilds all saved notifications; denials and other codes do nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == NOTIFICATION_PERMISSION_CODE_CREATE_EVENT && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createNotificationChannel(cordova.getActivity());
            setNotification(cordova.getActivity(), notificationParams);
        } else if (requestCode == NOTIFICATION_PERMISSION_CODE_REQUEST && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            createNotificationChannel(cordova.getActivity());
            restoreEvent(cordova.getActivity());
        }
    }

    /**
     * Below API 33 no runtime permission exists, so channels are created here as a side effect and
     * true is returned.
     */
    public boolean hasPermissionNotifications() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionHelper.hasPermission(this, NOTIFICATION_PERMISSION);
        } else {
            createNotificationChannel(cordova.getActivity());
            return true;
        }
    }

    /**
     * Returns "success" when the system prompt was shown, or a message when already granted or
     * when the API is below 33.
     */
    public String requestPermissionNotifications(int requestCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasPermission = PermissionHelper.hasPermission(this, NOTIFICATION_PERMISSION);
            if(hasPermission) return "Permission has already been granted";
            PermissionHelper.requestPermission(this, requestCode, NOTIFICATION_PERMISSION);
            return "success";
        }
        return "API level 33 or higher is required";
    }


    /**
     * Formats the event date for the large notification view in the device locale; unparsable text
     * falls back to today. Monthly events show only the day and yearly or lunar ones month and
     * day, each after a repeat label and " | ".
     */
    public static String getDisplayLocaleDateFormat(Context context, int eventType, String date) {
        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date dateData;
        try {
            dateData = pattern.parse(date);
        } catch (ParseException e) {
            dateData = new Date();
        }
        if(dateData == null) dateData = new Date();

        SimpleDateFormat formatter;
        try {
            if(eventType == EVENT_TYPE_MONTHLY) {
                String bestDateTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d");
                formatter = new SimpleDateFormat(bestDateTime, Locale.getDefault());
            } else if( eventType == EVENT_TYPE_ANNUALLY || eventType == EVENT_TYPE_LUNAR_CALENDAR ) {
                String bestDateTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d");
                formatter = new SimpleDateFormat(bestDateTime , Locale.getDefault());
            } else {
                String bestDateTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                formatter = new SimpleDateFormat(bestDateTime, Locale.getDefault());
            }
        } catch (Exception e) {
            String bestDateTime = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
            formatter = new SimpleDateFormat(bestDateTime, Locale.getDefault());
        }
        if(eventType == EVENT_TYPE_MONTHLY || eventType == EVENT_TYPE_ANNUALLY || eventType == EVENT_TYPE_LUNAR_CALENDAR) {
            return (eventType == EVENT_TYPE_MONTHLY ? context.getResources().getString(R.string.monthly) :
                    eventType == EVENT_TYPE_ANNUALLY ? context.getResources().getString(R.string.annually) :
                            context.getResources().getString(R.string.lunar_calendar)) + " | " + formatter.format(dateData);
        } else {
            return formatter.format(dateData);
        }
    }
}
