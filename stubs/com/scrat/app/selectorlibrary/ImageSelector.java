// Small stand-in for the image selector library (com.scrat.app.selectorlibrary), which no registry
// serves: opens ImageSelectorActivity; its result extra "data" is an ArrayList<String> of paths.
package com.scrat.app.selectorlibrary;

import android.app.Activity;
import android.content.Intent;

public class ImageSelector {
    public static void show(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class), requestCode);
    }
}
