/*
 * Handles taps from notifications and widgets: it forwards the event idx to NotificationPlugin,
 * brings MainActivity forward only when the app state is "background", then closes itself.
 */
package kr.co.lantazo.dailyday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 알림 및 위젯을 눌렀을 때 행사 idx를 웹 페이지로 넘기고 앱을 띄운다
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing idx extra becomes 0, which is still forwarded as "0".
        int idx = getIntent().getIntExtra("idx", 0);
        NotificationPlugin.fireEvent(String.valueOf(idx));
        if ("background".equals(NotificationPlugin.getApplicationState())) {
            Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        }
        finish();
    }
}
