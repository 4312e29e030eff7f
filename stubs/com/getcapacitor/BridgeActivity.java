/*
 * Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core, not served here): onCreate builds
 * the bridge around one web view and makes that web view the content view.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // The page scripts and the JavaScript interfaces need these, as in Capacitor's bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        bridge = new Bridge(webView);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
