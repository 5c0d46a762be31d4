// Small stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), which no registry serves.
// Protocol: the page calls the JavascriptInterface "JsBridgeNative"
// (send / response); native answers and calls reach the page as
// WebViewJavascriptBridge._receive(<JSON object>) through evaluateJavascript.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    public static final String NATIVE_NAME = "JsBridgeNative";
    static final String PAGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=window." + NATIVE_NAME + ",cbs={},hs={},seq=0;"
            + "function s(d){return d==null?null:(typeof d=='string'?d:JSON.stringify(d));}"
            + "var b=window.WebViewJavascriptBridge={"
            + "callHandler:function(h,d,cb){var id='';if(cb){id='page_'+(++seq);cbs[id]=cb;}n.send(h,s(d),id);},"
            + "registerHandler:function(h,f){hs[h]=f;},"
            + "_receive:function(m){if(m.handler!==undefined){var f=hs[m.handler];if(f)f(m.data,function(r){"
            + "if(m.callbackId)n.response(m.callbackId,s(r));});}"
            + "else{var c=cbs[m.callbackId];delete cbs[m.callbackId];if(c)c(m.data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');e.bridge=b;"
            + "document.dispatchEvent(e);})();";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> pending = new HashMap<>();
    private int seq;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Native(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    public void callHandler(final String handlerName, final String data, final CallBackFunction callBack) {
        onMain(new Runnable() {
            public void run() {
                String id = "";
                if (callBack != null) {
                    id = "native_" + (++seq);
                    pending.put(id, callBack);
                }
                sendToPage("handler", handlerName, data, id);
            }
        });
    }

    /** The page's entry points (called by the WebView on its own thread). */
    public class Native {
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            main.post(new Runnable() {
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler != null) {
                        handler.handler(data, new CallBackFunction() {
                            public void onCallBack(final String answer) {
                                if (callbackId != null && !callbackId.isEmpty()) {
                                    onMain(new Runnable() {
                                        public void run() {
                                            sendToPage(null, null, answer, callbackId);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            main.post(new Runnable() {
                public void run() {
                    CallBackFunction callBack = pending.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }
    }

    private void sendToPage(String key, String handlerName, String data, String callbackId) {
        try {
            JSONObject message = new JSONObject();
            if (key != null) {
                message.put(key, handlerName == null ? JSONObject.NULL : handlerName);
            }
            message.put("data", data == null ? JSONObject.NULL : data);
            message.put("callbackId", callbackId);
            // U+2028/U+2029 are valid in JSON but end a line in older JavaScript engines
            String json = message.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            run("WebViewJavascriptBridge._receive(" + json + ");");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void run(String script) {
        evaluateJavascript(script, null);
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}
