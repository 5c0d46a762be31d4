package net.ralrivel.lib.utils;

import android.os.Environment;
import android.os.StatFs;

public class SDCardUtil {

    /**
     * @return free bytes on external storage that the app may use
     */
    public static long getSDFreeSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
