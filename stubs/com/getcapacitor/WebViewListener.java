/*
 * Stand-in for Capacitor's WebViewListener (com.capacitorjs:core, not served here): the page
 * callbacks that BridgeWebViewClient hands on.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    public void onPageStarted(WebView webView) {
    }

    public void onPageLoaded(WebView webView) {
    }
}
