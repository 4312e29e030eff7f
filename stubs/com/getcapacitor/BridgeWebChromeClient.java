/*
 * Stand-in for Capacitor's BridgeWebChromeClient (com.capacitorjs:core, not served here): a plain
 * WebChromeClient made for a bridge.
 */
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

    public BridgeWebChromeClient(Bridge bridge) {
    }
}
