/*
 * Runs when the scheduled alarm fires. It first re-arms the next alarm, then walks the saved event
 * list to post milestone notifications, and finally redraws every configured home-screen widget.
 * Events come as a JSON array string under "event" in the "NativeStorage" preferences. Widget
 * settings are JSON strings in the "Widget" preferences, written by AppWidgetConfigureActivity.
 * Date arithmetic and per-event notification scheduling are delegated to NotificationPlugin.
 */
package kr.co.lantazo.dailyday;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming happens before any parsing, so the next alarm is set even when the event data
        // below is empty or malformed.
        NotificationPlugin.setAlarm(context);

        SharedPreferences pref = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);  // 전역 변수 읽어오기
        SharedPreferences widgetPref = context.getSharedPreferences("Widget", Context.MODE_PRIVATE);

        try {
            // A missing key yields "", which JSONArray rejects. The JSONException is caught at the
            // very end, so with no stored events, or a parse error in any event, the widget
            // refresh below is skipped too.
            JSONArray eventData = new JSONArray(pref.getString("event", ""));
            for(int i = 0; eventData.length() > i; i++){
                // Each element is read as a string and parsed again. Every key read below is
                // required, and one missing key aborts the whole loop.
                JSONObject obj = new JSONObject(eventData.getString(i));
                int idx = obj.getInt("idx");
                String title = obj.getString("title");
                String date = obj.getString("date");
                int type = obj.getInt("type");
                boolean notification = obj.getBoolean("notification");
                boolean isOneDay = obj.getBoolean("isOneDay");
                boolean isAlarmDay = obj.getBoolean("alarmDay");
                boolean isAlarmYear = obj.getBoolean("alarmYear");

                String diff = NotificationPlugin.getDateDiff(date, type, isOneDay, context);
                if(notification){NotificationPlugin.setNotification(context, obj);}
                if(diff.equals("D-day"))
                {
                    eventAlertNotification(context, idx, "D-day ", title);
                }
                else
                {
                    // For these elapsed-day styles, diff is expected to be a two-character prefix
                    // followed by a day count.
                    if((type == NotificationPlugin.EVENT_TYPE_D_DAY) || (type == NotificationPlugin.EVENT_TYPE_ANNIVERSARY) || (type == NotificationPlugin.EVENT_TYPE_MONTHS_AND_DAYS) || (type == NotificationPlugin.EVENT_TYPE_YEARS_MONTHS_AND_DAYS)) {
                        // Month and year styles render diff in another form, so it is recomputed
                        // in anniversary form to get a plain day count.
                        if((type == NotificationPlugin.EVENT_TYPE_MONTHS_AND_DAYS) || (type == NotificationPlugin.EVENT_TYPE_YEARS_MONTHS_AND_DAYS)) diff = NotificationPlugin.getDateDiff(date, NotificationPlugin.EVENT_TYPE_ANNIVERSARY, isOneDay, context);
                        // Drops the first two characters. For example, a diff such as "D+300"
                        // gives 300, which passes the % 100 check below, while "D+250" gives 250
                        // and does not.
                        int totalDay = Integer.parseInt(diff.substring(2));
                        if(isAlarmDay && (totalDay % 100 == 0))
                            eventAlertNotification(context, idx, diff , title);

                        // Distance between the current year and the year before the first "-" of
                        // the date; a date whose year is five below the current one gives 5. A
                        // year alert fires only when this is nonzero and the annual diff for the
                        // date reads "D-day" today.
                        int totalYear = Math.abs(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(date.split("-")[0]));
                        if(isAlarmYear && totalYear > 0 && NotificationPlugin.getDateDiff(date, NotificationPlugin.EVENT_TYPE_ANNUALLY, isOneDay, context).equals("D-day")) {
                            eventAlertNotification(context, idx, context.getResources().getString(R.string.year).replace("{{cnt}}", Integer.toString(totalYear)), title);
                        }
                    }
                }
            }
            // Each widget entry is parsed as JSON. "layout" 1 selects AppWidget and any other
            // value selects AppWidget2, and "idx" holds the widget id that saveWidgetPref stored.
            Map<String, ?> entries = widgetPref.getAll();

            if (entries.size() != 0) {
                for(Map.Entry<String, ?> entry : entries.entrySet()) {
                    JSONObject obj = new JSONObject(entry.getValue().toString());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int layout_type = obj.getInt("layout");
                    // 위젯 업데이트
                    if(layout_type == 1) {
                        AppWidget.updateAppWidget(context, appWidgetManager, obj.getInt("idx"));
                    }else {
                        AppWidget2.updateAppWidget(context, appWidgetManager, obj.getInt("idx"));
                    }
                }
            }
        }catch (JSONException e) {Log.e("NotificationPlugin", e.getMessage(), e);}
    }

    /**
     * The notification id is 5000 plus the event idx, so a repeat alert for the same event
     * replaces the earlier one. The same idx is the PendingIntent request code, so each event gets
     * its own tap intent carrying its idx to NotificationActivity.
     */
    public void eventAlertNotification(Context context, int idx,  String title, String text){
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification");
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_calendar);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIconBitmap);
        builder.setAutoCancel(true);
        builder.setChannelId("notification");
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.putExtra("idx", idx);
        PendingIntent pendingIntent;

        // Android 12 and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE is
        // used there. Older versions use FLAG_UPDATE_CURRENT, so the extras of an existing intent
        // with the same request code are refreshed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntent = PendingIntent.getActivity(context, idx, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else pendingIntent = PendingIntent.getActivity(context, idx, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(4);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Alternating off and on durations in milliseconds, starting with an initial delay.
        builder.setVibrate(new long[] { 1000, 1000, 1000, 1000});
        builder.setSound(soundUri);
        notificationManager.notify(5000 +idx, builder.build());
    }

}
