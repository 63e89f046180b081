// Stand-in for Capacitor's Android runtime (not served as a build): the activity that hosts the
// web app's WebView and the bridge to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.List;

/**
 * Extends Activity, whereas Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {
    private Bridge bridge;

    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, plugins);
        bridge.getLocalServer().hostAssets("public");
        webView.loadUrl(bridge.getLocalUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
