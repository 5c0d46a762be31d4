/*
 * Implements the JsInterface calls a page makes, each either storing state or starting work on the
 * UI thread through mActivity.runOnUiThread. The scan, location and live calls work in two steps:
 * they first save a page callback name or parsed JSON in a field, then ask for permissions under a
 * request code. When the result comes back, the handler reads that state through the matching
 * getter. destory clears all three fields, and the cache calls pass straight through to
 * CacheInfoDao and LocalLoadVideoService.
 */
package net.ralrivel.alioth.module.web;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebStorage;

import net.ralrivel.alioth.db.dao.CacheInfoDao;
import net.ralrivel.alioth.dictionary.EnvironmentEnum;
import net.ralrivel.alioth.entity.User;
import net.ralrivel.alioth.entity.V2LiveInfo;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.alioth.module.datumbase.DatumbaseActivity;
import net.ralrivel.alioth.webserver.LocalLoadVideoService;
import net.ralrivel.lib.permissions.PermissionsActivity;
import net.ralrivel.lib.utils.GsonUtils;
import net.ralrivel.lib.utils.SDCardUtil;

import java.util.ArrayList;

/**
 * 页面通过"JSInterface"调用的本地方法；页面在自己的线程上调用，界面操作放到UI线程。
 * 扫码(4096/4097)、定位(4100)、直播(4103)的结果由WebActivity处理。
 */
public class WebCallHandler implements JsInterface {

    private WebActivity mActivity;
    /**
     * Name of the page function that receives the scan result, set by setScanCallback or signScan
     * and read back through getScanCallback.
     */
    private String mScanCallback;
    private String mLocationCallback;
    /**
     * Live parameters parsed in openV2Live and held until request 4103 returns; read through
     * getV2LiveInfo.
     */
    private V2LiveInfo mV2LiveInfo;

    public WebCallHandler(WebActivity activity) {
        mActivity = activity;
    }

    /**
     * 主页面（不带url启动的WebActivity）不随单页面操作关闭
     */
    private void finishUnlessMain() {
        // Compares by identity with the app's main page, so single-page closes from openUrl or
        // closeCacheVideoPage never finish the root page.
        if (mActivity != AppContext.getInstance().getMainWebActivity()) {
            mActivity.finish();
        }
    }

    private void startActivity(final Intent intent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * PermissionsActivity申请权限，结果（0为全部允许）回到WebActivity.onActivityResult的requestCode
     */
    private void requestPermissions(final int requestCode, final String... permissions) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionsActivity.startActivityForResult(mActivity, requestCode, permissions);
            }
        });
    }

    @JavascriptInterface
    @Override
    public void openUrl(String url) {
        // Same as openUrl(url, false): the new page opens and the current one stays.
        openUrl(url, false);
    }

    @JavascriptInterface
    @Override
    public void openUrl(final String url, final boolean interrupt) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("url", url);
                mActivity.startActivity(intent);
                // With interrupt the new page replaces the current one, but the main page is kept;
                // the finish comes after startActivity, so the new page is already on its way.
                if (interrupt) {
                    finishUnlessMain();
                }
            }
        });
    }

    @JavascriptInterface
    @Override
    public void sharedUrl(final String data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.sharedUrl(data);
            }
        });
    }

    @JavascriptInterface
    @Override
    public void startScan() {
        // Stores no callback, unlike signScan, so any earlier mScanCallback stays as it was.
        requestPermissions(4096, Manifest.permission.CAMERA);
    }

    @JavascriptInterface
    @Override
    public void startScan(String signInternalIdKey) {
        // The key argument is ignored and the call behaves exactly like startScan().
        startScan();
    }

    @JavascriptInterface
    @Override
    public void setScanCallback(String callback) {
        mScanCallback = callback;
    }

    @JavascriptInterface
    @Override
    public String getScanCallback() {
        return mScanCallback;
    }

    @JavascriptInterface
    @Override
    public void signScan(String callback) {
        // The callback is stored before the permission request so it is in place when request 4097
        // returns.
        setScanCallback(callback);
        requestPermissions(4097, Manifest.permission.CAMERA);
    }

    @JavascriptInterface
    @Override
    public void getLocation(String callback) {
        // Unlike scan and live, this uses the system permission dialog, not PermissionsActivity,
        // so the answer comes through onRequestPermissionsResult instead of onActivityResult.
        setLocationCallback(callback);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebActivity.onRequestPermissionsResult(4100)定位并回调页面
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 4100);
            }
        });
    }

    @JavascriptInterface
    @Override
    public void setLocationCallback(String callback) {
        mLocationCallback = callback;
    }

    @JavascriptInterface
    @Override
    public String getLocationCallback() {
        return mLocationCallback;
    }

    @JavascriptInterface
    @Override
    public void openUrlInBroswer(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @JavascriptInterface
    @Override
    public void reload() {
        mActivity.reload();
    }

    @JavascriptInterface
    @Override
    public void openUrlInWebview(String url, String title, boolean showTitleBar, String showLoaingDialog) {
        // Only url is passed on; title, showTitleBar and showLoaingDialog are ignored, and the
        // page opens in WebActivity1, not WebActivity.
        startActivity(new Intent(mActivity, WebActivity1.class).putExtra("url", url));
    }

    @JavascriptInterface
    @Override
    public void destory() {
        // After this, a pending scan, location or live result finds null in its getter.
        mScanCallback = null;
        mLocationCallback = null;
        mV2LiveInfo = null;
    }

    @JavascriptInterface
    @Override
    public String getLocalVersionCode() {
        try {
            // Returns versionCode as a decimal string, or null only when the package lookup fails.
            return String.valueOf(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    @Override
    public void clearCache() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the view's cache including disk files (true), then every cookie and all
                // web storage of the engine, so logged-in page state is gone.
                mActivity.getWebView().clearCache(true);
                CookieManager.getInstance().removeAllCookie();
                WebStorage.getInstance().deleteAllData();
            }
        });
    }

    @JavascriptInterface
    @Override
    public void saveUser(String user) {
        // The page passes the user as JSON, and GsonUtils turns it into a User before UserManager
        // stores it.
        UserManager.getInstance().saveUser(GsonUtils.fromJson(user, User.class));
    }

    @JavascriptInterface
    @Override
    public User getUser() {
        return UserManager.getInstance().getCurrentUser();
    }

    @JavascriptInterface
    @Override
    public void openPhotoAlbum() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.showSelectPictrueDialog();
            }
        });
    }

    @JavascriptInterface
    @Override
    public void openV2Live(String v2Live) {
        // Parsed before the request so the 4103 handler can read it; both camera and microphone
        // are asked for.
        mV2LiveInfo = GsonUtils.fromJson(v2Live, V2LiveInfo.class);
        requestPermissions(4103, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @JavascriptInterface
    @Override
    public V2LiveInfo getV2LiveInfo() {
        return mV2LiveInfo;
    }

    @JavascriptInterface
    @Override
    public void startDatumbase() {
        startActivity(new Intent(mActivity, DatumbaseActivity.class));
    }

    @JavascriptInterface
    @Override
    public boolean pushCacheInfo(String cachePublicId, String cachePublicType, String cacheUrl, String courseActivityId, String courseActivityName, String courseName, String lessionName) {
        // A new DAO per call; the download service starts only when the record was stored, and the
        // page gets the same flag.
        boolean stored = new CacheInfoDao(mActivity).save(cachePublicId, cachePublicType, cacheUrl, courseActivityId, courseActivityName, courseName, lessionName);
        if (stored) {
            startCache();
        }
        return stored;
    }

    @JavascriptInterface
    @Override
    public String getCacheInfoByCourseActivityId(String courseActivityId) {
        return new CacheInfoDao(mActivity).getCacheInfoByCourseActivityId(courseActivityId);
    }

    @JavascriptInterface
    @Override
    public String getCacheInfo(String cachePublicId) {
        return new CacheInfoDao(mActivity).getCacheInfo(cachePublicId);
    }

    @JavascriptInterface
    @Override
    public void startCache() {
        // Starting the service when it is already running only calls onStartCommand again, which
        // queues one more pass over the pending downloads.
        mActivity.startService(new Intent(mActivity, LocalLoadVideoService.class));
    }

    @JavascriptInterface
    @Override
    public void closeCacheVideoPage() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishUnlessMain();
            }
        });
    }

    @JavascriptInterface
    @Override
    public String getDeviceAvailableSpace() {
        // Free space from SDCardUtil, returned to the page as a decimal string.
        return String.valueOf(SDCardUtil.getSDFreeSize());
    }

    /**
     * manifest meta-data "current_environment_code"对应的EnvironmentEnum数值，未知时为0
     */
    @JavascriptInterface
    @Override
    public int getEnvironment() {
        try {
            String code = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("current_environment_code");
            for (EnvironmentEnum environment : EnvironmentEnum.values()) {
                // A missing code is null, which equals no constant's code, so the loop ends
                // without a match and the method returns 0.
                if (environment.getCode().equals(code)) {
                    return environment.getValue();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @JavascriptInterface
    @Override
    public void closeApp() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so the loop is not disturbed if finishing a page changes
                // the pages list.
                for (Activity page : new ArrayList<>(AliothApplication.getInstance().pages)) {
                    page.finish();
                }
            }
        });
    }

    @JavascriptInterface
    @Override
    public String netState() {
        NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
