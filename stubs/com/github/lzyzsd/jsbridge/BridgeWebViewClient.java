// Small stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), which no registry serves:
// the client that installs the page-side bridge script once a page has loaded.
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.run(BridgeWebView.PAGE_SCRIPT);
    }
}
