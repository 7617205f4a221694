/*
 * Starts the Cordova web app: after Cordova's own setup in onCreate, it loads the configured
 * launch page.
 */
package kr.co.lantazo.dailyday;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // config.xml의 content src 페이지를 연다
        loadUrl(launchUrl);
    }
}
