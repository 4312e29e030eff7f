/*
 * Stand-in for Capacitor's BridgeWebViewClient (com.capacitorjs:core, not served here): hands the
 * web view's page start and page finish to every listener added to the bridge.
 */
package com.getcapacitor;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageStarted(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageLoaded(view);
        }
    }
}
