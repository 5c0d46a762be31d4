/*
 * A BridgeWebView that adds only constructors: one for creating it in code and one with
 * AttributeSet for layout inflation; all behaviour is inherited.
 */
package net.ralrivel.alioth.module.web;

import android.content.Context;
import android.util.AttributeSet;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * 页面使用的 WebView（可在布局中声明）
 */
public class ZpWebView extends BridgeWebView {

    public ZpWebView(Context context) {
        super(context);
    }

    public ZpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
