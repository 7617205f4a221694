/*
 * Draws the first widget layout for one widget id from the event linked to it. It shows the title,
 * the formatted date, the day difference, and a background that is either a solid colour or a
 * picture loaded asynchronously with Glide. Tapping the background opens NotificationActivity for
 * that event. When no event is found, the text and image are hidden and a delete view is shown
 * instead. The static updateAppWidget is shared by onUpdate, AlarmReceiver and the configure
 * screen, and removing a widget clears its saved data through NotificationPlugin.
 */
package kr.co.lantazo.dailyday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 위젯의 구현
 */
public class AppWidget extends AppWidgetProvider {
    /**
     * The steps below sit in separate try blocks, so a bad or missing key stops only its own
     * block, leaving those views at their layout defaults while the later steps still run.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        // A null result or an empty object both mean the widget no longer has an event.
        JSONObject param = NotificationPlugin.getEventFromWidgetId(context, appWidgetId);

        if (param != null && param.length() != 0) {
            // White unless the event carries a "textColor" string such as "#ff0000".
            int textColor = Color.parseColor("#ffffff");
            int idx = 0;
            String cover = "";
            try {
                String date = param.getString("date");
                int type = param.getInt("type");
                boolean isOneDay = param.getBoolean("isOneDay");
                cover = param.getString("cover");

                if(param.has("textColor")) textColor = Color.parseColor(param.getString("textColor"));
                views.setTextViewText(R.id.appwidget_title, param.getString("title"));
                views.setTextColor(R.id.appwidget_title, textColor);
                views.setTextViewText(R.id.appwidget_date, NotificationPlugin.getDisplayLocaleDateFormat(context, type, date));
                views.setTextColor(R.id.appwidget_date, textColor);
                views.setTextViewText(R.id.appwidget_diff_date, NotificationPlugin.getDateDiff(date, type, isOneDay, context));
                views.setTextColor(R.id.appwidget_diff_date, textColor);
            }catch(JSONException e){e.printStackTrace();}

            try {
                // A cover starting with "#" is a colour; for example, "#336699" fills the
                // background and hides the image view. An empty cover makes substring throw, and
                // the empty catch below leaves the background unchanged.
                if ("#".equals(cover.substring(0, 1))) {
                    views.setInt(R.id.appwidget_background, "setBackgroundColor", Color.parseColor(cover));
                    views.setViewVisibility(R.id.appwidget_image, View.INVISIBLE);
                } else {
                    views.setViewVisibility(R.id.appwidget_image, View.VISIBLE);
                    // Glide puts the bitmap into these RemoteViews and pushes the update for this
                    // widget id itself, so the picture can arrive after updateAppWidget below has
                    // already run.
                    AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.appwidget_image, views, appWidgetId) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            super.onResourceReady(resource, transition);
                        }
                    };

                    if (cover.contains("cover")) {
                        // asset 이미지 위젯으로 표시
                        if (cover.startsWith("static/img/")) {
                            cover = cover.substring(11);
                        } else if (cover.startsWith("img/")) {
                            cover = cover.substring(4);
                        }
                        Glide.with(context)
                                .asBitmap()
                                .load("file:///android_asset/www/img/" + cover)
                                .into(appWidgetTarget);
                    } else {
                        // 앨범 및 카메라로 입력된 이미지 위젯으로 표시
                        File imgFile = new File(context.getFilesDir() + File.separator + cover);
                        // Loaded with the application context, so the request is not tied to the
                        // receiver context passed in.
                        Glide.with(context.getApplicationContext())
                                .asBitmap()
                                .load(imgFile)
                                .into(appWidgetTarget);
                    }
                }
            }catch (Exception ex) {}

            Intent intent = new Intent(context, NotificationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // If "idx" is missing, idx stays 0; that becomes the request code, and no extra is
            // set.
            try{
                idx = param.getInt("idx");
                intent.putExtra("idx", idx);
            }catch(JSONException e){e.printStackTrace();}

            PendingIntent pendingIntent;
            // The event idx is the request code, so widgets for different events keep distinct
            // PendingIntents.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntent = PendingIntent.getActivity(context, idx, intent, PendingIntent.FLAG_IMMUTABLE);
            else pendingIntent = PendingIntent.getActivity(context, idx, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            views.setOnClickPendingIntent(R.id.appwidget_background, pendingIntent);
            // Applies the text and the click handler now; an image may follow later from the Glide
            // target.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        else{
            // 행사 삭제 및 위젯의 행사가 존재하지 않을시 삭제관련 레이아웃 보여짐.
            views.setViewVisibility(R.id.appwidget_title, View.GONE);
            views.setViewVisibility(R.id.appwidget_date, View.GONE);
            views.setViewVisibility(R.id.appwidget_diff_date, View.GONE);
            views.setViewVisibility(R.id.appwidget_image, View.INVISIBLE);
            views.setViewVisibility(R.id.appwidget_delete, View.VISIBLE);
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
        for(int i : appWidgetIds) {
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
