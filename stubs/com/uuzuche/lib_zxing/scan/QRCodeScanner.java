// Small stand-in for the QR scan library (com.uuzuche.lib_zxing), which no registry serves:
// opens CaptureScanActivity, which hands each decoded text to the given Callback.
package com.uuzuche.lib_zxing.scan;

import android.app.Activity;
import android.content.Intent;

public class QRCodeScanner {
    static Callback callback;

    public interface Callback {
        void onResult(Activity scanActivity, String text, CaptureScanActivityHandler handler);
    }

    public static void start(Activity activity, Callback callback) {
        QRCodeScanner.callback = callback;
        activity.startActivity(new Intent(activity, CaptureScanActivity.class));
    }
}
