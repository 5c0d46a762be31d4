/*
 * Keeps at most one modal progress dialog in a static field: showing a new one first dismisses the
 * previous one, and cancelLoadingDialog dismisses and forgets it.
 */
package net.ralrivel.alioth.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局加载对话框。只能挂在 Activity 上：用其它 Context（如 Application）调用时不显示。
 */
public class LoadingProgressDialog {

    private static ProgressDialog sDialog;

    public static void showLoadingProgressDialog(Context context) {
        showLoadingProgressDialog(context, "加载中，请稍后...");
    }

    public static void showLoadingProgressDialog(Context context, String message) {
        // Cancelling first means that even a call which then shows nothing removes an earlier
        // dialog.
        cancelLoadingDialog();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        sDialog = new ProgressDialog(context);
        sDialog.setMessage(message);
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void cancelLoadingDialog() {
        if (sDialog != null) {
            try {
                // dismiss may throw once the dialog's window is gone; the field is cleared anyway.
                sDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            sDialog = null;
        }
    }
}
