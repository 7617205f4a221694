/*
 * Draws the second, text-only widget layout for one widget id. It shows the linked event's title
 * and day difference in a chosen text colour, and a tap opens NotificationActivity for that event.
 * It follows AppWidget's lookup, click and delete-state logic but has no cover image. onUpdate
 * redraws every id it is given, and onDeleted clears each removed widget's saved data through
 * NotificationPlugin.
 */
package kr.co.lantazo.dailyday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 위젯의 구현
 */
public class AppWidget2 extends AppWidgetProvider {
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget2);

        // A null or empty result means no event is linked, and the delete layout below is shown.
        JSONObject param = NotificationPlugin.getEventFromWidgetId(context, appWidgetId);

        if (param != null && param.length() != 0) {
            int idx = 0;
            try {
                String title = param.getString("title");
                String date = param.getString("date");
                int textColor = Color.parseColor("#ffffff");
                // "color" is read as a packed ARGB int, the form the configure screen's colour
                // picker saves; without it the text is white.
                if (param.has("color")) textColor = param.getInt("color");
                int type = param.getInt("type");
                boolean isOneDay = param.getBoolean("isOneDay");

                // If any key above is missing, none of these view updates run, and the views keep
                // their layout defaults.
                views.setTextViewText(R.id.appwidget2_title, title);
                views.setTextViewText(R.id.appwidget2_date, NotificationPlugin.getDateDiff(date, type, isOneDay, context));
                views.setTextColor(R.id.appwidget2_title, textColor);
                views.setTextColor(R.id.appwidget2_date, textColor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(context, NotificationActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            try {
                // If "idx" is missing, idx stays 0; that becomes the request code, and no extra is
                // set.
                idx = param.getInt("idx");
                intent.putExtra("idx", idx);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PendingIntent pendingIntent;
            // Android 12 and later require an explicit mutability flag. Using idx as the request
            // code keeps each event's intent separate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, idx, intent, PendingIntent.FLAG_IMMUTABLE);
            else pendingIntent = PendingIntent.getActivity(context, idx, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            views.setOnClickPendingIntent(R.id.appwidget_background2, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // 행사 삭제 및 위젯의 행사가 존재하지 않을시 삭제관련 레이아웃 보여짐.
            views.setViewVisibility(R.id.appwidget2_title, View.GONE);
            views.setViewVisibility(R.id.appwidget2_date, View.GONE);
            views.setViewVisibility(R.id.appwidget_delete2, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int i : appWidgetIds) {
            NotificationPlugin.onDeleteWidget(context, i);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
