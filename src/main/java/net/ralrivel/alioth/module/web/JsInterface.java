/*
 * Declares the Java methods a page's JavaScript can call on the native side: opening, sharing and
 * reloading URLs, scanning and location, user and live info, cache records, device space,
 * environment, and closing pages or the app. Scan and location each pair a start method taking a
 * callback string with a setter and getter for it. Most methods return nothing, and the queries
 * return a string, int, boolean or entity.
 */
package net.ralrivel.alioth.module.web;

import net.ralrivel.alioth.entity.User;
import net.ralrivel.alioth.entity.V2LiveInfo;

/**
 * description: javascript访问java方法类
 */
public interface JsInterface {

    /**
     * Web Url加载
     * @param url,interrupt
     */
    void openUrl(String url);
    void openUrl(String url, boolean interrupt);

    /**
     * sharedUrl
     */
    void sharedUrl(String data);

    /**
     * 获取Url扫描内容
     */
    void startScan();
    /**
     * Scan and location keep separate callback strings, each set and read through its own pair.
     */
    void setScanCallback(String callback);
    String getScanCallback();

    /**
     * 签到扫描
     */
    void signScan(String callback);

    /**
     * 获取Url地理位置内容
     */
    void getLocation(String callback);
    void setLocationCallback(String callback);
    String getLocationCallback();

    /**
     * 本地浏览器打开Url
     */
    void openUrlInBroswer(String url);

    void reload();

    /**
     * 打开Web Activity
     * @param url title showTitleBar showLoaingDialog
     */
    void openUrlInWebview(String url, String title, boolean showTitleBar,String showLoaingDialog);
    void destory();

    /**
     * 获取本地存储版本
     */
    String getLocalVersionCode();

    /**
     * 清除所有缓存数据
     */
    void clearCache();

    /**
     * 获取用户信息
     */
    void saveUser(String user);
    /**
     * Returns a User entity, while saveUser takes the user as a string.
     */
    User getUser();

    /**
     * 打开拍照相册
     */
    void openPhotoAlbum();

    /**
     * 打开直播
     */
    void openV2Live(String v2Live);
    V2LiveInfo getV2LiveInfo();

    /**
     * 打开扫码界面
     */
    void startScan(String signInternalIdKey);


    void startDatumbase();

    /**
     * 存储缓存信息
     */
    boolean pushCacheInfo(String cachePublicId, String cachePublicType, String cacheUrl, String courseActivityId, String courseActivityName, String courseName, String lessionName);

    /**
     * 获取缓存信息
     */
    String getCacheInfoByCourseActivityId(String courseActivityId);

    /**
     * Looks up by public id, while the method above looks up by course activity id; both return a
     * string.
     */
    String getCacheInfo(String cachePublicId);
    /**
     * 开启缓存
     */
    void startCache();

    void closeCacheVideoPage();

    /**
     * 获取设备剩余空间
     */
    String getDeviceAvailableSpace();

    /**
     * 获取环境变量
     */
    int getEnvironment();

    void closeApp();

    String netState();

}
