package kr.co.lantazo.dailyday;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Events as the web app keeps them in NativeStorage "event". */
final class Events {

    static JSONObject event(int idx, String title, String date, int type, boolean notification) throws JSONException {
        return new JSONObject().put("idx", idx).put("title", title).put("date", date).put("type", type)
                .put("notification", notification).put("isOneDay", false).put("alarmDay", false)
                .put("alarmYear", false).put("icon", "ic_calendar").put("cover", "#336699");
    }

    static void store(Context context, JSONObject... events) {
        JSONArray array = new JSONArray();
        for (JSONObject event : events) array.put(event);
        context.getSharedPreferences(NotificationPlugin.STORAGE_PREFIX_NAME, Context.MODE_PRIVATE)
                .edit().putString("event", array.toString()).commit();
    }

    private Events() {}
}
