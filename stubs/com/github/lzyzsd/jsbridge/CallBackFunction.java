// Small stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), which no registry serves:
// the answer path of one bridge call (native -> page or page -> native).
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
