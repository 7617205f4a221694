package kr.co.lantazo.dailyday;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Events as the web app keeps them in NativeStorage "event", and widgets as the app keeps them in "Widget". */
final class Events {

    /**
     * The fields the code under test reads. The optional switches default to off, and the cover is
     * a colour string.
     */
    static JSONObject event(int idx, String title, String date, int type, boolean notification) throws JSONException {
        return new JSONObject().put("idx", idx).put("title", title).put("date", date).put("type", type)
                .put("notification", notification).put("isOneDay", false).put("alarmDay", false)
                .put("alarmYear", false).put("icon", "ic_calendar").put("cover", "#336699");
    }

    /**
     * With no events this stores "[]", which the tests use to make every event vanish.
     */
    static void store(Context context, JSONObject... events) {
        JSONArray array = new JSONArray();
        for (JSONObject event : events) array.put(event);
        // commit() writes synchronously, so the next read by the code under test sees this array.
        context.getSharedPreferences(NotificationPlugin.STORAGE_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("event", array.toString()).commit();
    }

    /** A home screen widget set up for the event, then shown by its provider as Android updates it. */
    static int widget(Context context, Class<? extends AppWidgetProvider> provider, int eventIdx, int color) throws JSONException {
        // Layout 1 belongs to AppWidget and 2 to any other provider. The same number goes into the
        // saved entry.
        int layout = provider == AppWidget.class ? 1 : 2;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(manager);
        // Views are rebuilt on every update, so getViewFor reflects the latest update and not an
        // earlier one.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = widgets.createWidget(provider, layout == 1 ? R.layout.app_widget : R.layout.app_widget2);
        JSONObject widget = new JSONObject().put("idx", widgetId).put("layout", layout).put("color", color).put("event_idx", eventIdx);
        // The entry must be saved before onUpdate below, because the provider reads it to draw the
        // widget.
        context.getSharedPreferences(NotificationPlugin.WIDGET_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(NotificationPlugin.WIDGET_PREFIX_KEY + widgetId, widget.toString()).commit();
        widgets.getAppWidgetProviderFor(widgetId).onUpdate(context, manager, new int[] {widgetId});
        return widgetId;
    }

    /** The text a widget shows in one of its views, or "deleted" when it shows its deleted view. */
    static String widgetShows(Context context, int widgetId, int textId, int deletedId) {
        View view = Shadows.shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        // The deleted view is checked first, because the text view may still hold an old title.
        if (view.findViewById(deletedId).getVisibility() == View.VISIBLE) return "deleted";
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    /** An image that the web app kept in the app's files. */
    static void photo(Context context, String name) throws IOException {
        // Written at the top of the files directory under the name an event's "icon" or "cover"
        // refers to.
        try (FileOutputStream out = new FileOutputStream(context.getFilesDir() + "/" + name)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Events() {}
}
