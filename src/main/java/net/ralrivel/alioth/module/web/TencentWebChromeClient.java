/*
 * Hands the browser engine's file-picker requests to one OpenFileChooserCallBack, set through
 * setOpenFileChooserCallBack and held in a single field. The older path gives the callback a
 * single-Uri result callback and the accept type, and drops the capture argument. The newer path
 * gives it the Uri[] result callback and the chooser params. Without a callback set, the older
 * path does nothing and the newer path returns whatever the base class returns.
 */
package net.ralrivel.alioth.module.web;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 把内核的文件选择请求（页面的 input type=file）交给 OpenFileChooserCallBack
 */
public class TencentWebChromeClient extends WebChromeClient {

    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    public void setOpenFileChooserCallBack(OpenFileChooserCallBack callBack) {
        mOpenFileChooserCallBack = callBack;
    }

    // Android 3.0 - 4.4 (the engine passes every old openFileChooser form here)
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mOpenFileChooserCallBack != null) {
            mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
        }
    }

    // Android 5.0+
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // No owner is registered, so the base class gives the answer and the page keeps the
        // engine's own handling.
        if (mOpenFileChooserCallBack == null) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
        // Returning true tells the engine the request is taken, so the callback's owner must
        // answer filePathCallback, even with null when the user cancels.
        return true;
    }
}
