/*
 * Stand-in for Capacitor's Bridge (com.capacitorjs:core, not served here): holds the web view on
 * screen, puts a bridge client on it and keeps the listeners that the client calls.
 */
package com.getcapacitor;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }
}
