/*
 * Reports whether any running service, as listed by the ActivityManager, has a component class
 * name exactly equal to the one given.
 */
package net.ralrivel.aedu.utils;

import android.app.ActivityManager;
import android.content.Context;

public class AeduAndroidUtils {

    /**
     * 指定类名的服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list rather than a capped count; the first exact,
        // case-sensitive match returns true.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
