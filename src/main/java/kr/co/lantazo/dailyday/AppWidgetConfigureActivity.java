/*
 * Runs when a widget is placed. It lists the saved events, lets the user pick one, and binds it to
 * the new widget id before returning that id to the launcher. The pick is saved as JSON in the
 * "Widget" preferences under "appwidget_<id>", with the event's idx looked up from the list
 * position. Widgets of the second provider first go through a colour picker for their text colour;
 * the others are saved at once with white. Unless the stored "isPayment" flag is something other
 * than "false", having more than one widget already linked blocks the addition and sends the user
 * to NotificationActivity.
 */
package kr.co.lantazo.dailyday;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link AppWidget AppWidget} AppWidget.
 */
public class AppWidgetConfigureActivity extends Activity {
    /**
     * Single-choice list of event titles; its checked position is the key into indexMatchEventIdx.
     */
    private ListView listview;
    /**
     * Text colour to store; it stays white until the colour picker reports a change.
     */
    private int textColor = Color.parseColor("#ffffff");
    /**
     * Stays invalid until onCreate reads the launcher's extra.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Maps each list position, as a string, to that event's "idx" value; filled in onCreate.
     */
    private final HashMap<String, String> indexMatchEventIdx = new HashMap<>();

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppWidgetConfigureActivity context = AppWidgetConfigureActivity.this;
            // -1 means no row is checked, so the user is told to pick one and nothing is saved.
            if(listview.getCheckedItemPosition() == -1){
                Toast.makeText(context, R.string.widget_message, Toast.LENGTH_LONG).show();
                return;
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            SharedPreferences pref = context.getSharedPreferences("NativeStorage", MODE_PRIVATE);
            // Quotes are removed because the value may be stored as a JSON string, so "\"false\""
            // becomes "false". A missing key counts as "false", and any other value skips the
            // limit.
            String isPayment = pref.getString ("isPayment", "false").replaceAll("\"","");
            boolean isNewAddWidget = "false".equals(isPayment);
            if(isNewAddWidget) {
                int widgetSize = getWidgetSize(context, appWidgetManager);
                Log.d("NotificationPlugin", "widgetSize: " + widgetSize);
                // With two or more widgets already linked to events, the new one is refused. The
                // activity does not finish, so its result stays RESULT_CANCELED.
                if(widgetSize > 1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppWidgetConfigureActivity.this);
                    builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(context, NotificationActivity.class);
                        intent.putExtra("idx", 0);
                        startActivity(intent);
                    });
                    builder.setMessage(R.string.widget_message2).show();
                    return;
                }
            }
            // 선택한 행사를 저장하고 위젯 업데이트
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            // The provider class name decides the layout. The second widget class opens the colour
            // picker, which saves and finishes on its own.
            if (info.provider.getClassName().toLowerCase().equals("kr.co.lantazo.dailyday.appwidget2")) {
                showColorPickDialogue(context);
            } else {
                try{
                    // Written before the draw call. Because apply updates the in-memory
                    // preferences at once, a read of the "Widget" preferences during the draw sees
                    // the new entry.
                    saveWidgetPref(context, mAppWidgetId, listview.getCheckedItemPosition(), 1, textColor);
                    AppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                }catch (Exception e){
                    new AlertDialog.Builder(AppWidgetConfigureActivity.this).setMessage(R.string.widget_error).show();
                    // On failure the saved entry is removed and the activity stays open with
                    // RESULT_CANCELED, so the widget is not kept.
                    NotificationPlugin.onDeleteWidget(context, mAppWidgetId);
                    return;
                }

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The launcher keeps the widget only when it gets this id back with RESULT_OK.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }
    };

    /**
     * Overwrites any earlier entry for the same widget. "idx" is the widget id and "event_idx" is
     * the chosen event's idx; for example, position 2 mapped to "17" stores event_idx "17". An
     * unmapped position passes null, and put then leaves "event_idx" out. apply writes to disk
     * asynchronously.
     */
    public void saveWidgetPref(Context context, int appWidgetId, int position, int layout, int color){
        SharedPreferences.Editor editor = context.getSharedPreferences("Widget", Context.MODE_PRIVATE).edit();

        try {
            JSONObject edit = new JSONObject();
            edit.put("idx", appWidgetId);
            edit.put("layout", layout);
            edit.put("color", color);
            edit.put("event_idx", indexMatchEventIdx.get(String.valueOf(position)));
            editor.putString("appwidget_" + appWidgetId, edit.toString());
            editor.apply();
            Log.d("NotificationPlugin", "위젯 추가 : " + edit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts widgets of both providers for which NotificationPlugin returns an event; a widget for
     * which it returns null is not counted.
     */
    public int getWidgetSize(Context context, AppWidgetManager appWidgetManager) {
        int widgetSize = 0;
        ComponentName appWidget = new ComponentName(context, AppWidget.class);
        int[] ids = appWidgetManager.getAppWidgetIds(appWidget);

        for (int id : ids) {
            JSONObject param = NotificationPlugin.getEventFromWidgetId(context, id);
            if (param != null)
                widgetSize++;
        }

        ComponentName appWidget2= new ComponentName(context, AppWidget2.class);
        ids = appWidgetManager.getAppWidgetIds(appWidget2);
        for (int id : ids) {
            JSONObject param = NotificationPlugin.getEventFromWidgetId(context, id);
            if (param != null)
                widgetSize++;
        }

        return widgetSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so that backing out or any early finish cancels the widget's placement.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.app_widget_configure);

        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a valid id there is nothing to bind.
            finish();
            return;
        }

        ArrayList<String> items = new ArrayList<>();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("NativeStorage", MODE_PRIVATE);  // 전역 변수 읽어오기

        JSONArray eventData = new JSONArray();
        try {
            // A missing or empty "event" value keeps the empty array, and unparsable JSON is
            // logged and handled the same way.
            if (!"".equals(pref.getString("event", ""))) {
                eventData = new JSONArray(pref.getString("event", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no events, the prompt and the add button are hidden and a no-event message is
        // shown; the list below is still attached, empty.
        if (eventData.length() == 0) {
            findViewById(R.id.widgetMessage).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.widgetNoneEvent).setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; eventData.length() > i; i++) {
                try {
                    JSONObject obj = eventData.optJSONObject(i);
                    items.add(obj.getString("title"));
                    // Keyed by row index as a string, the form saveWidgetPref looks it up with.
                    indexMatchEventIdx.put(String.valueOf(i), obj.getString("idx"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widget_item, items);
        listview = findViewById(R.id.widgetEventListView);
        listview.setAdapter(adapter);
    }

    /**
     * Shows the colour picker for the second widget layout. Picker changes write straight into
     * textColor, and the dialog's button saves layout 2, draws the widget and returns the result,
     * like the first layout's path.
     */
    public void showColorPickDialogue(Context context){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.color_pick_dialog, null);
        dialogBuilder.setView(dialogView);
        ColorPicker picker = dialogView.findViewById(R.id.picker);
        SVBar svBar = dialogView.findViewById(R.id.svbar);
        OpacityBar opacityBar = dialogView.findViewById(R.id.opacitybar);
        Button mButton = dialogView.findViewById(R.id.button1);
        AlertDialog dialog = dialogBuilder.show();

        // Runs when the button is pressed, so textColor holds the last colour the picker reported,
        // or white if none was reported.
        mButton.setOnClickListener(v -> {
            dialog.dismiss();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            try{
                saveWidgetPref(context, mAppWidgetId, listview.getCheckedItemPosition(), 2, textColor);
                AppWidget2.updateAppWidget(context, appWidgetManager, mAppWidgetId);
            }catch (Exception e){
                new AlertDialog.Builder(context).setMessage(R.string.widget_error).show();
                NotificationPlugin.onDeleteWidget(context, mAppWidgetId);
                return;
            }
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        });
        // Links the saturation/value and opacity bars to the wheel, so all three adjust the same
        // colour.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setColor(Color.parseColor("#ffffff"));
        picker.setShowOldCenterColor(false);
        picker.setOnColorChangedListener(color -> textColor = color);
    }
}
