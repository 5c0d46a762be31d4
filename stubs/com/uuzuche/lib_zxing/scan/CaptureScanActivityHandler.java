// Small stand-in for the QR scan library (com.uuzuche.lib_zxing), which no registry serves:
// given with each scan result; restartScan() lets the scan activity decode frames again.
package com.uuzuche.lib_zxing.scan;

public class CaptureScanActivityHandler {
    private final CaptureScanActivity activity;

    CaptureScanActivityHandler(CaptureScanActivity activity) {
        this.activity = activity;
    }

    public void restartScan() {
        activity.scanning = true;
    }
}
