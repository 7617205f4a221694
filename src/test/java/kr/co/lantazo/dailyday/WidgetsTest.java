/*
 * Renders both home screen widgets through the AppWidgetManager shadow. It checks what each widget
 * shows for stored events, where a tap leads, how a widget whose event is gone looks, and that
 * deleting it drops its saved settings. It also runs AppWidgetConfigureActivity as Android
 * launches it for a newly placed widget: picking an event from the list, choosing a colour for the
 * second widget, and reaching the limit that asks the user to open the app.
 */
package kr.co.lantazo.dailyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Both widgets driven by AppWidgetManager as Android does, and their set-up screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static final String TODAY = LocalDate.now().toString();

    private Application app;
    private AppWidgetManager manager;
    private SharedPreferences widgetStorage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Widget settings are kept here under WIDGET_PREFIX_KEY plus the widget id.
        widgetStorage = app.getSharedPreferences(NotificationPlugin.WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
        // Event 1 is dated today with red text. Event 2, of type 4, has a cover naming a photo
        // file rather than a colour.
        Events.store(app, Events.event(1, "Trip", TODAY, 1, false).put("textColor", "#ff0000"),
                Events.event(2, "Photo", "2020-03-01", 4, false).put("cover", "photo.png"));
    }

    private View view(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    private String text(int widgetId, int id) {
        return ((TextView) view(widgetId).findViewById(id)).getText().toString();
    }

    /**
     * A tap on the background opens NotificationActivity with the event idx, the same entry point
     * a notification tap uses.
     */
    private void assertTapOpens(int widgetId, int background, int eventIdx) {
        view(widgetId).findViewById(background).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(eventIdx, tap.getIntExtra("idx", -1));
    }

    /**
     * Emptying storage and updating makes the widget show its deleted view. The APPWIDGET_DELETED
     * broadcast to the provider must then remove the widget's saved entry.
     */
    private void assertDeletedShowsAndRemovalForgets(Class<?> provider, int widgetId, int deleted) {
        Events.store(app);
        shadowOf(manager).getAppWidgetProviderFor(widgetId).onUpdate(app, manager, new int[] {widgetId});
        assertEquals(View.VISIBLE, view(widgetId).findViewById(deleted).getVisibility());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(widgetStorage.contains(NotificationPlugin.WIDGET_PREFIX_KEY + widgetId));
    }

    @Test
    public void widgetOneShowsTheEventItsCoverAndOpensIt() throws Exception {
        // Event 1's cover is a colour, so it fills the background and the image stays invisible,
        // while its textColor colours the D-day text.
        int coloured = Events.widget(app, AppWidget.class, 1, Color.WHITE);
        assertEquals("Trip", text(coloured, R.id.appwidget_title));
        assertEquals(NotificationPlugin.getDisplayLocaleDateFormat(app, 1, TODAY), text(coloured, R.id.appwidget_date));
        assertEquals("D-day", text(coloured, R.id.appwidget_diff_date));
        assertEquals(Color.RED, ((TextView) view(coloured).findViewById(R.id.appwidget_diff_date)).getCurrentTextColor());
        assertEquals(0xff336699, ((ColorDrawable) view(coloured).findViewById(R.id.appwidget_background).getBackground()).getColor());
        assertEquals(View.INVISIBLE, view(coloured).findViewById(R.id.appwidget_image).getVisibility());
        assertTapOpens(coloured, R.id.appwidget_background, 1);

        Events.photo(app, "photo.png");
        int photo = Events.widget(app, AppWidget.class, 2, Color.WHITE);
        // The photo loads asynchronously. The loop polls up to 100 times at 50 ms, about five
        // seconds, idling the looper so the posted update lands.
        for (int i = 0; i < 100 && ((ImageView) view(photo).findViewById(R.id.appwidget_image)).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, view(photo).findViewById(R.id.appwidget_image).getVisibility());
        assertTrue(((ImageView) view(photo).findViewById(R.id.appwidget_image)).getDrawable() != null);

        assertDeletedShowsAndRemovalForgets(AppWidget.class, coloured, R.id.appwidget_delete);
    }

    @Test
    public void widgetTwoShowsTheEventInItsColourAndOpensIt() throws Exception {
        int widgetId = Events.widget(app, AppWidget2.class, 1, Color.GREEN);
        assertEquals("Trip", text(widgetId, R.id.appwidget2_title));
        assertEquals("D-day", text(widgetId, R.id.appwidget2_date));
        // Widget two colours its D-day text with the widget's saved colour, which wins over the
        // event's red textColor.
        assertEquals(Color.GREEN, ((TextView) view(widgetId).findViewById(R.id.appwidget2_date)).getCurrentTextColor());
        assertTapOpens(widgetId, R.id.appwidget_background2, 1);

        assertDeletedShowsAndRemovalForgets(AppWidget2.class, widgetId, R.id.appwidget_delete2);
    }

    /**
     * Binds the id to the provider as a placed widget would be, then launches set-up with that id
     * the way Android does.
     */
    private AppWidgetConfigureActivity configure(Class<?> provider, int widgetId) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(manager).addBoundWidget(widgetId, info);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(AppWidgetConfigureActivity.class, intent).setup().get();
    }

    private void assertSaved(AppWidgetConfigureActivity activity, int widgetId, int layout, int color) throws Exception {
        // A missing entry falls back to empty JSON, so getInt throws and the test fails.
        JSONObject saved = new JSONObject(widgetStorage.getString(NotificationPlugin.WIDGET_PREFIX_KEY + widgetId, "{}"));
        assertEquals(layout, saved.getInt("layout"));
        // Both saving set-up tests check list row 1, which is event 2.
        assertEquals(2, saved.getInt("event_idx"));
        assertEquals(color, saved.getInt("color"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setUpListsTheEventsAndSavesThePickedOne() throws Exception {
        AppWidgetConfigureActivity activity = configure(AppWidget.class, 41);
        ListView list = activity.findViewById(R.id.widgetEventListView);
        assertEquals("Trip", list.getAdapter().getItem(0));
        assertEquals("Photo", list.getAdapter().getItem(1));

        // Pressing add with nothing checked shows a toast and saves nothing.
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(app.getString(R.string.widget_message), ShadowToast.getTextOfLatestToast());
        assertTrue(widgetStorage.getAll().isEmpty());

        list.setItemChecked(1, true);
        activity.findViewById(R.id.add_button).performClick();
        assertSaved(activity, 41, 1, Color.WHITE);
        // Saving also renders the widget right away with the picked event's title.
        assertEquals("Photo", text(41, R.id.appwidget_title));
    }

    @Test
    public void setUpOfWidgetTwoSavesThePickedColour() throws Exception {
        AppWidgetConfigureActivity activity = configure(AppWidget2.class, 42);
        ((ListView) activity.findViewById(R.id.widgetEventListView)).setItemChecked(1, true);
        // For AppWidget2, add opens a colour picker dialog instead of saving at once.
        activity.findViewById(R.id.add_button).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ColorPicker) dialog.findViewById(R.id.picker)).setColor(0xff123456);
        // button1 confirms the dialog, and the colour set on the picker is what gets saved.
        dialog.findViewById(R.id.button1).performClick();
        assertSaved(activity, 42, 2, 0xff123456);
    }

    @Test
    public void setUpWithoutEventsSaysSo() {
        Events.store(app);
        AppWidgetConfigureActivity activity = configure(AppWidget.class, 43);
        // With no events, the "none" notice replaces the message, and the add button is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widgetNoneEvent).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.widgetMessage).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.add_button).getVisibility());
    }

    @Test
    public void freePlanAsksToOpenTheAppForAThirdWidget() throws Exception {
        // With two widgets already placed, set-up for a third shows a dialog instead of saving.
        Events.widget(app, AppWidget.class, 1, Color.WHITE);
        Events.widget(app, AppWidget2.class, 2, Color.WHITE);
        AppWidgetConfigureActivity activity = configure(AppWidget.class, 44);
        ((ListView) activity.findViewById(R.id.widgetEventListView)).setItemChecked(0, true);
        activity.findViewById(R.id.add_button).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.widget_message2), shadowOf(dialog).getMessage().toString());
        assertFalse(widgetStorage.contains(NotificationPlugin.WIDGET_PREFIX_KEY + 44));
        // The positive button opens NotificationActivity with idx 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("idx", -1));
    }
}
