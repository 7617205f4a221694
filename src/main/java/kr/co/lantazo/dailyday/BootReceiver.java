/*
 * Restores saved events through NotificationPlugin after a reboot, after the app is updated and,
 * on Android 12 and later, when the exact-alarm permission state changes. Any other broadcast is
 * ignored.
 */
package kr.co.lantazo.dailyday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List<String> actions = new ArrayList<>(Arrays.asList("android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED"));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  actions.add("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        if (actions.contains(intent.getAction())) {
            NotificationPlugin.restoreEvent(context);
        }
    }

}
