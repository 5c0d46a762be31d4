package net.ralrivel.alioth.global;

import android.os.Environment;

/**
 * Folders on external storage. Each path is absolute and ends in "/", so a file name can be
 * appended directly.
 */
public class Configs {

    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/alioth/";

    /** 资料库文件：下载的资源 */
    public static final String DATABASE_LOCAL_FILES_SAVE_PATH = ROOT + "database/files/";

    /** 资料库图片：保存到相册的图片 */
    public static final String DATABASE_LOCAL_IMAGES_SAVE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/alioth/";

    /** 安装包下载目录 */
    public static final String IMAGE_LOCAL_APK_FILES_SAVE_PATH = ROOT + "apk/";

    /** 课程视频缓存：LocalLoadVideoService 下载并在本机提供的视频 */
    public static final String VIDEO_CACHE_SAVE_PATH = ROOT + "video/";
}
