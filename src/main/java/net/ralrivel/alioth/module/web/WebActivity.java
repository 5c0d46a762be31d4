/*
 * Hosts the app's web pages in a web view and does the native work those pages ask for. Results go
 * back to the page by loading javascript: URLs or through the bridge's pending callback. Launched
 * with a "url" extra, it shows that one page. Without it, it shows a splash, asks the server which
 * address to load, and registers itself as the main page that single pages later report their time
 * to. Page requests for photos, files, scans, video, uploads, location, conference entry and
 * downloads start other activities under fixed request codes, and onActivityResult routes each
 * result back by its code. Pending chooser callbacks, the source dialog, the camera file and the
 * upload handle live in fields shared by the launching method and the result branch, so each flow
 * must finish before the next one overwrites them.
 */
package net.ralrivel.alioth.module.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.chs.filepicker.filepicker.PickerManager;
import com.chs.filepicker.filepicker.model.FileEntity;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.loopj.android.http.RequestHandle;
import com.scrat.app.selectorlibrary.ImageSelector;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.uuzuche.lib_zxing.scan.CaptureScanActivityHandler;
import com.uuzuche.lib_zxing.scan.QRCodeScanner;
import com.v2.api.V2ConfSDK;
import com.v2.util.bean.V2Error;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.ralrivel.aedu.utils.AeduAndroidUtils;
import net.ralrivel.aedu.utils.AeduStringUtil;
import net.ralrivel.alioth.R;
import net.ralrivel.alioth.base.BaseActivity;
import net.ralrivel.alioth.entity.MarsEntity;
import net.ralrivel.alioth.entity.UploadEntity;
import net.ralrivel.alioth.entity.V2LiveInfo;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.alioth.module.common.AliothHttpUtil;
import net.ralrivel.alioth.module.live.v2.LiveV2StuActivity;
import net.ralrivel.alioth.module.live.v2.LiveV2TeaActivity;
import net.ralrivel.alioth.module.share.UmengShareManager;
import net.ralrivel.alioth.module.utils.CameraUtils;
import net.ralrivel.alioth.service.LocationService;
import net.ralrivel.alioth.tenantmanager.TenantManager;
import net.ralrivel.alioth.utils.AtyModule;
import net.ralrivel.alioth.utils.BitmapUtil;
import net.ralrivel.alioth.utils.JZLocationConverter;
import net.ralrivel.alioth.utils.RecordingUtils;
import net.ralrivel.alioth.webserver.LocalLoadVideoService;
import net.ralrivel.alioth.widget.LoadingProgressDialog;
import net.ralrivel.lib.network.http.CommonServiceCallback;
import net.ralrivel.lib.network.http.HttpMessage;
import net.ralrivel.lib.network.http.UploadFileUtil;
import net.ralrivel.lib.permissions.PermissionsActivity;
import net.ralrivel.lib.utils.GsonUtils;
import net.ralrivel.lib.widget.dialog.UploadDialog;

import v2.com.v2confsdkdemo.activity.V2Application;

/**
 * Implements the conference SDK's local-user listener, so the room entry started in the 4103
 * branch reports its outcome back to this activity.
 */
public class WebActivity extends BaseActivity implements V2ConfSDK.V2LocalUserEventListener {


    /**
     * Views bound by ButterKnife.bind in onCreate; they are null before that call.
     */
    @BindView(R.id.btn_reload)
    Button btnReload;
    @BindView(R.id.layout_no_network)
    RelativeLayout layoutNoNetwork;
    @BindView(R.id.layout_splash)
    RelativeLayout layoutSplash;
    @BindView(R.id.splash_logo)
    ImageView splashLogo;
    @BindView(R.id.splash_txt)
    TextView splashTxt;

    /**
     * Set by onPageFinished when a load ends without an error callback, and cleared by either
     * error overload.
     */
    private boolean isSuccess = false;
    /**
     * Error flag for the current load. Either onReceivedError overload sets it, and the end of
     * every onPageFinished clears it, so one failed load does not keep later pages hidden.
     */
    private boolean isError = false;

    private boolean isSingle; //是否为单页面

    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Chooser request codes: 101 answers the single-URI callback, 102 comes back from the system
     * camera, and 100 answers the URI-array callback.
     */
    private static final int REQUEST_FILE_CHOOSER_CODE = 101;
    private static final int REQUEST_FILE_CAMERA_CODE = 102;

    public static final int REQUEST_SELECT_FILE_CODE = 100; // 文件选择的请求码

    /**
     * Minimum width and height handed to ZpImageUtils.compressImage, together with
     * IMAGE_COMPRESS_SIZE_DEFAULT, when a camera photo is prepared.
     */
    public static final int COMPRESS_MIN_WIDTH = 675;
    public static final int COMPRESS_MIN_HEIGHT = 900;

    //图片压缩后大小
    public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 400;


    /**
     * Overlay containers: the camera frame holds the draggable exam preview, and the video frame
     * holds full-screen video from onShowCustomView.
     */
    @BindView(R.id.layout_camera_view)
    FrameLayout mLayoutCameraView;
    @BindView(R.id.layout_video_view)
    FrameLayout mLayoutVideoView;
    @BindView(R.id.web_view)
    ZpWebView mWebView;
    /**
     * Single-URI callback from the older openFileChooser path; it is answered once and then
     * nulled.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * URI-array callback from showFileChooser. It must be answered, with null on cancel, before it
     * is dropped; the dialog dismiss listeners and onActivityResult do this.
     */
    private ValueCallback<Uri[]> mUploadMsgs;
    /**
     * The most recently shown source sheet. Each show method replaces it, and onActivityResult
     * dismisses it.
     */
    private BottomSheetDialog selectPicDialog;

    /**
     * Set in the 4098 branch before the camera starts, and read by takePictureFromCamera after the
     * camera returns.
     */
    private File mFileFromCamera; // 拍摄后的文件
    private int mCameraType = 1; // takeCameraPhoto的type，经4098带到拍照结果
    /**
     * Kept as a field so onKeyDown can call onHideCustomView on the same client the web view uses.
     */
    private TencentWebChromeClient mTencentWebChromeClient;
    private IJsBridge mJsBridge;
    private JsInterface mJsInterface;

    /**
     * Non-null exactly while full-screen video is shown: onShowCustomView sets it and
     * onHideCustomView nulls it.
     */
    private View mCustomView;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;

    private boolean mNeedClearHistory; // 是否需要清除历史记录
    private DownloadManager mDownloadManager;
    private String mWebUrl;
    /**
     * Id returned by DownloadManager.enqueue; checkDownloadStatus queries only this id.
     */
    private long mDownloadTaskId;
    private CameraUtils.CameraView mCameraView;
    /**
     * Handle of the running upload, cancelled by cancelUpload.
     */
    private RequestHandle mRequestHandle;
    private UploadDialog mUploadDialog;
    /**
     * Room details read from the JS interface in the 4103 branch; onLocalUserLoginResponse later
     * reads the role from it to choose the live screen.
     */
    private V2LiveInfo mV2LiveInfo;
    /**
     * Created in onStart only for timed single pages, and cancelled and nulled in onStop.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private boolean mNeedTimer;
    /**
     * Seconds counted by the timer task since the last report to the main page.
     */
    private int mTimerStep;
    /**
     * String taken from the launching intent and passed back unchanged as the second
     * recordWebActive argument.
     */
    private String mExtInfo;

    /**
     * Reads the launch extras, decides between single-page and main-page mode, and holds back
     * initView until the address is known. The background video service is started only if it is
     * not already running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_framework_layout);
        ButterKnife.bind(this);

        mWebUrl = getIntent().getStringExtra("url");
        mNeedTimer = getIntent().getBooleanExtra("needTimer", false);
        mExtInfo = getIntent().getStringExtra("extInfo");

        // A non-empty url means single-page mode: the splash is skipped and the web view is shown
        // at once.
        if (!AeduStringUtil.isEmpty(mWebUrl)) {//单页面
            isSingle = true;
            layoutSplash.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        } else {
            isSingle = false;
            // Main page: the tenant's splash drawable stays up until onProgressChanged reports
            // 100.
            layoutSplash.setBackground(getResources().getDrawable(TenantManager.getInstance().getCurrentTenant().getSplashLogo()));
        }

        if(!isSingle) {//主页面
            // Only the first main-page instance registers itself; a later one leaves the existing
            // reference in place.
            if(null == appContext.getMainWebActivity()) {
                appContext.setMainWebActivity(this);
            }
            Map<String, String> requestMap = new HashMap<>();
            requestMap.put("serviceCode", "alioth");
            requestMap.put("serviceKey", "YOUR_SERVICE_KEY");
            requestMap.put("service", "mars.servicesetting.serviceSettingQuery");
            // The main page's address comes from this service-setting query. The web view stays
            // unloaded until one of the callbacks below sets mWebUrl and calls initView.
            AliothHttpUtil.sendAsyncPostRequest("mars.servicesetting.serviceSettingQuery", "1.0", requestMap,
                    new CommonServiceCallback() {
                        @Override
                        public void onSuccess(String serviceName, Map<String, String> requestParams, HttpMessage response, Object data) {
                            MarsEntity result = (MarsEntity) data;
                            // Address choice: no result gives the tenant default. State "1" with
                            // an out URL gives that URL plus customer code and client type, so out
                            // URL X and customer code C give X?customerCode=C&clientType=1. State
                            // "1" without an out URL gives the tenant default.
                            if (result == null) {
                                mWebUrl = TenantManager.getInstance().getCurrentTenant().getWebUrl();
                            } else {
                                if (("1").equals(result.getState())) {//正常状态
                                    if(!AeduStringUtil.isEmpty(result.getOutUrl())) {
                                        mWebUrl = result.getOutUrl() + "?customerCode=" +
                                                TenantManager.getInstance().getCurrentTenant().getCustomerCode() + "&clientType=1";
                                    } else {
                                        mWebUrl = TenantManager.getInstance().getCurrentTenant().getWebUrl();
                                    }
                                } else {//停机状态
                                    // Any state other than "1" loads the halt address with
                                    // serviceCode=alioth appended.
                                    mWebUrl = result.getHaltUrl() + "?serviceCode=alioth";
                                }
                            }

                            initView();
                        }

                        @Override
                        public void onFailure(String serviceName, HttpMessage response) {
                            // A failed query still loads the tenant's default address, so the main
                            // page is loaded either way.
                            mWebUrl = TenantManager.getInstance().getCurrentTenant().getWebUrl();
                            initView();
                        }
                    }, MarsEntity.class);
        } else {
            // A single page already has its address from the intent, so it loads at once.
            initView();
        }

        //初始化下载视频
        if (!AeduAndroidUtils.isServiceRunning(this,
                LocalLoadVideoService.class.getName())) {
            Intent serviceIntent = new Intent(this, LocalLoadVideoService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Reads the file in one read sized by available() and encodes the bytes actually read as
     * Base64 without line breaks. Returns null when the file is missing or reading fails; the
     * callers turn null into an empty JSON object.
     */
    public static String fileToBase64(File file) {
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[in.available()];
            int length = in.read(bytes);
            base64 = Base64.encodeToString(bytes, 0, length, Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return base64;
    }

    /**
     * Configures the web view in this order: the client for navigation and load state; the chrome
     * client for progress, full-screen video, pop-ups and file choosers; the JS interfaces and
     * settings. Only then is mWebUrl loaded, and the bridge helper is created after that.
     */
    @SuppressLint("JavascriptInterface")
    protected void initView() {
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {

            @Override
            @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
                return super.shouldInterceptRequest(webview, url);
            }

            // Payment-app schemes are handed to the system as VIEW intents. Both branches return
            // true even when no app handles the intent, so the web view never tries to load those
            // schemes itself. All other URLs go to the bridge client.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else if (url.startsWith("alipays://platformapi/startApp")) {
                    try {
                        // Tells the page through the bridge handler payLinkOut before leaving the
                        // app for the payment app.
                        mWebView.callHandler("payLinkOut", null, null);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            // Works with reload(). Clearing here, once the reloaded URL is in history, leaves that
            // URL as the only entry, so Back cannot return to pages from before the reload.
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);

                if (mNeedClearHistory) {
                    mNeedClearHistory = false;
                    webView.clearHistory();
                }
            }

            // Both error overloads, the request-based one and the legacy code-based one, mark the
            // current load as failed, so onPageFinished leaves the web view's visibility
            // unchanged.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                isError = true;
                isSuccess = false;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                isError = true;
                isSuccess = false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

            }

            @SuppressLint("JavascriptInterface")
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (!isError) {
                    isSuccess = true;
                    mWebView.setVisibility(View.VISIBLE);
                }
                isError = false;
            }
        });

        mTencentWebChromeClient = new TencentWebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                if(newProgress == 100) {
                    LoadingProgressDialog.cancelLoadingDialog();
                    layoutSplash.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            if(!isSingle) {//主页面
                                AppContext.vueUrl = mWebView.getUrl();
                            }
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (title.contains("net:ERR")) {

                }
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                if (mCustomView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mLayoutVideoView.addView(mCustomView);
                mLayoutVideoView.setVisibility(View.VISIBLE);
                mCustomViewCallback = customViewCallback;
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                mWebView.setVisibility(View.VISIBLE);
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                mLayoutVideoView.removeView(mCustomView);
                mLayoutVideoView.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();

                mCustomView = null;
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(WebActivity.this);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };

        // Both chooser entries ask for storage permission first and show the source sheet only
        // when it is granted. A denial only shows a toast and leaves the callback stored.
        mTencentWebChromeClient.setOpenFileChooserCallBack(new TencentWebChromeClient.OpenFileChooserCallBack() {

            @Override
            public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Chooser type 0 in the sheet refers to this single-URI callback.
                mUploadMsg = uploadMsg;
                AndPermission.with(WebActivity.this)
                        .runtime()
                        .permission(Permission.Group.STORAGE
                        )
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                showSelectPictrueDialog(0, null);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(@NonNull List<String> permissions) {
                                Toast.makeText(WebActivity.this, "读写sd卡权限被拒绝", Toast.LENGTH_LONG).show();
                            }
                        }).start();

            }

            @Override
            public void showFileChooserCallBack(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier unanswered array callback is answered with null before it is
                // replaced, so it is not left pending.
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                }
                mUploadMsgs = uploadMsg;

                AndPermission.with(WebActivity.this)
                        .runtime()
                        .permission(Permission.Group.STORAGE
                        )
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                // Type 1 makes the album choice use fileChooserParams and
                                // REQUEST_SELECT_FILE_CODE.
                                showSelectPictrueDialog(1, fileChooserParams);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(@NonNull List<String> permissions) {
                                Toast.makeText(WebActivity.this, "读写sd卡权限被拒绝", Toast.LENGTH_LONG).show();
                            }
                        }).start();

            }
        });

        mWebView.getSettings().setSupportZoom(true);
        mWebView.setWebChromeClient(mTencentWebChromeClient);
        // The handler is kept in mJsInterface because onActivityResult and requestLocation read
        // scan callbacks, location callbacks and room details from it.
        mJsInterface = new WebCallHandler(this);
        mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
        // Page scripts reach these objects under the names JSInterface and videolistener.
        mWebView.addJavascriptInterface(new VideoInterface(this), "videolistener");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        // Cached content is used whenever it is present, even if expired; the network is used only
        // otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        mWebView.loadUrl(mWebUrl);
        // The bridge helper holds the pending CallBackFunction and params that most
        // onActivityResult branches answer.
        mJsBridge = new JsBridgeImpl(this);
    }


    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Removes full-screen both in the window attributes and through the no-limits layout flag, so
     * the window again leaves room for the status bar.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 单页面每隔60秒向主页面上报一次停留时长
        if(isSingle && mNeedTimer) {
            // Ticks every second on the UI thread. mTimerStep climbs to 60, and on the next tick
            // 60 and mExtInfo are sent to the main page's recordWebActive and the count restarts
            // at 0. The first report comes about 60 seconds after start, then one every 61
            // seconds.
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTimerStep >= 60) {
                                // Needs a registered main activity, reached through appContext
                                // rather than held here.
                                appContext.getMainWebActivity().getWebView().loadUrl("javascript:recordWebActive('" + mTimerStep + "', '" + mExtInfo + "')");
                                mTimerStep = 0;
                            } else {
                                mTimerStep++;
                            }
                        }
                    });
                }
            };
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }

    /**
     * Stops the timer; mTimerStep is kept, so counting resumes from its last value on the next
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Routes each returning request by its code. Most branches answer either a web view callback
     * or the bridge's pending CallBackFunction, using success 1 for done and 2 for failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SELECT_FILE_CODE:
                // Only the URI-array path exists from Lollipop on. parseResult yields null on
                // cancel, which still releases the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mUploadMsgs == null) {
                        return;
                    }

                    Uri[] results = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    mUploadMsgs.onReceiveValue(results);
                    // Nulling before dismiss keeps the sheet's dismiss listener from answering the
                    // same callback a second time.
                    mUploadMsgs = null;
                    if (selectPicDialog != null) {
                        selectPicDialog.dismiss();
                    }
                }
                break;
            case REQUEST_FILE_CHOOSER_CODE:
                if (null == mUploadMsg) {
                    return;
                }
                // A cancel or an empty result answers the callback with null.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
                break;
            case REQUEST_FILE_CAMERA_CODE:
                // Return from the system camera. takePictureFromCamera reads mFileFromCamera and
                // mCameraType, both set in the 4098 branch, and does nothing if the camera wrote
                // no file.
                selectPicDialog.dismiss();
                takePictureFromCamera(mCameraType);

                break;

            case 4096:
                // Request 4096: once the permission screen grants access, the scanner starts and
                // its text, quoted by toJsString, goes to the page's pushScanResult. On failure a
                // toast is shown and the scan handler is restarted.
                if (resultCode == PermissionsActivity.RESULT_GRANTED) {
                    QRCodeScanner.start(this, new QRCodeScanner.Callback() {
                        @Override
                        public void onResult(Activity act, String resultStr, CaptureScanActivityHandler handler) {
                            try {
                                act.finish();
                                // 转义后放入JS单引号字符串
                                String escaped = toJsString(String.valueOf(resultStr));
                                mWebView.loadUrl("javascript:pushScanResult(" + escaped + ")");
                            } catch (Exception e) {
                                act.finish();
                                Toast.makeText(WebActivity.this.getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
                                handler.restartScan();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "请求权限失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4097:
                // Request 4097: the same scan, but the page supplied its own callback source.
                // getCallback binds that source to a fresh variable, which is then called with the
                // quoted text, as in var fun_N=function(r){...};fun_N('text');.
                if (resultCode == PermissionsActivity.RESULT_GRANTED) {
                    QRCodeScanner.start(this, new QRCodeScanner.Callback() {
                        @Override
                        public void onResult(Activity act, String resultStr, CaptureScanActivityHandler handler) {

                            try {
                                act.finish();
                                String[] jsMethod = getCallback(mJsInterface.getScanCallback());
                                String funcName = jsMethod[0];
                                String content = jsMethod[1];
                                String js = String.format(Locale.getDefault(),
                                        "javascript:var %s=%s;%s(%s);",
                                        funcName, content, funcName, toJsString(String.valueOf(resultStr)));
                                mWebView.loadUrl(js);
                            } catch (Exception e) {
                                act.finish();
                                Toast.makeText(WebActivity.this.getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
                                handler.restartScan();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "请求权限失败", Toast.LENGTH_SHORT).show();
                }
                break;
            // Request 4098 comes back from the PermissionsActivity started by takeCameraPhoto. The
            // bundle's type returns as the extra "type", with 1 as the default.
            case 4098:
                try {
                    mCameraType = intent.getIntExtra("type", 1);
                    String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                    // Named by System.nanoTime, so successive photos get distinct files in the
                    // DCIM folder.
                    File photoFile = new File(rootPath, System.nanoTime() + ".jpg");
                    mFileFromCamera = photoFile;
                    Uri photoUri;
                    // A target SDK above M needs a FileProvider content URI, because file URIs
                    // handed to another app are rejected from N on.
                    if(getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.M){
                        photoUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), photoFile); //Android 7.0之后处理方式
                    }else{
                        photoUri = Uri.fromFile(photoFile);
                    }

                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // These grant flags let the camera app write to the provider URI.
                    intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intentCamera, REQUEST_FILE_CAMERA_CODE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4099:
                try {
                    // Request 4099 is the multi-image selector opened from the no-argument
                    // showSelectPictrueDialog. Each path becomes a provider or file URI, and the
                    // list goes to getPhotoList as a JSON array string.
                    ArrayList<String> list = intent.getStringArrayListExtra("data");
                    //把文件转换成Uri
                    ArrayList<String> filePaths = new ArrayList<String>();
                    for (int i = 0; i < list.size(); i++) {
                        File file = new File(list.get(i));
                        Uri uri;
                        if(getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.M){
                            uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
                        }else{
                            uri = Uri.fromFile(file);
                        }
                        filePaths.add(uri.toString());
                    }


                    String data = GsonUtils.toJson(filePaths);
                    mWebView.loadUrl("javascript:getPhotoList('" + data + "')");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 4103:
                // Request 4103: enters the conference using details the page passed to the JS
                // interface. The SDK is created, and this activity registered as its listener,
                // only when none exists yet. The outcome arrives later in onLocalUserLoginResponse
                // or onEnterConfFailResponse.
                if (resultCode == PermissionsActivity.RESULT_GRANTED) {
                    try {
                        LoadingProgressDialog.showLoadingProgressDialog(WebActivity.this);
                        mV2LiveInfo = mJsInterface.getV2LiveInfo();
                        Log.d("V2===", mV2LiveInfo.toString());
                        if(V2Application.mV2ConfSDK ==  null) {
                            V2Application.initRtcEngine(mV2LiveInfo.getDirectUrl(), mV2LiveInfo.getConferenceNumber());
                            V2Application.mV2ConfSDK.registerV2LocalUserEventListener(WebActivity.this);
                        }
                        V2Application.mV2ConfSDK.userEnter(mV2LiveInfo.getDirectUrl(), mV2LiveInfo.getPortNumber(), mV2LiveInfo.getConferenceNumber(), UserManager.getInstance().getCurrentUser().getRealName(), mV2LiveInfo.getDirectHomePassword(), mV2LiveInfo.getUserName(), mV2LiveInfo.getPassword());
                    } catch (Exception e) {
                        LoadingProgressDialog.cancelLoadingDialog();
                        Toast.makeText(AliothApplication.getInstance(), "进入房间失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                break;
            case 4104:
                if (resultCode == PermissionsActivity.RESULT_GRANTED) {
                    try {
                        // Request 4104: recording starts and the page is told success 1 at once. A
                        // later no-microphone message from the recorder resets it through
                        // resolveError and shows a toast.
                        mJsBridge.getRecordingUtils().recordingStart(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if (msg.what == RecordingUtils.MSG_NO_MICROPHONE) {
                                    mJsBridge.getRecordingUtils().resolveError();
                                    Toast.makeText(AliothApplication.getInstance(), "没有麦克风权限", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        mJsBridge.getCallBackFunction().onCallBack("{\"success\": 1}");
                    } catch (Exception e) {
                        mJsBridge.getRecordingUtils().resolveError();
                        e.printStackTrace();
                    }
                }
                break;

            case 4105:
                if (resultCode == PermissionsActivity.RESULT_GRANTED) {
                    try {
                        // Request 4105 opens the video source sheet, whose choices come back as
                        // 4112 or 4113.
                        showSelectCameraDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4112:
                if (resultCode == RESULT_OK) {
                    try {
                        // Request 4112: a gallery video. Its file path is read from the DATA
                        // column of the returned content URI, then the player opens under 4114
                        // before any upload.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(intent.getData(), proj, null, null, null);
                        String videoPath;
                        try {
                            cursor.moveToFirst();
                            videoPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                        } finally {
                            cursor.close();
                        }

                        Intent intentVideoPlay = new Intent(this, VideoPlayerActivity.class);
                        intentVideoPlay.putExtra("path", videoPath);
                        startActivityForResult(intentVideoPlay, 4114);
                    } catch (Exception e) {
                        mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                        e.printStackTrace();
                    }
                }
                break;
            case 4113:
                if (resultCode == RESULT_OK) {
                    try {
                        Intent intentVideoPlay = new Intent(this, VideoPlayerActivity.class);
                        // Request 4113: the in-app recorder returns its file in "recorderPath"; a
                        // cancelled recording answers success 2.
                        intentVideoPlay.putExtra("path", intent.getStringExtra("recorderPath"));
                        startActivityForResult(intentVideoPlay, 4114);
                    } catch (Exception e) {
                        mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                        e.printStackTrace();
                    }
                } else {
                    mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                }
                break;

            case 4114:
                if (resultCode == RESULT_OK) {
                    try {
                        // Request 4114: the player returns RESULT_OK with "path". The upload URL
                        // and tenant code come from the JSON params the page left in the bridge.
                        // Progress and the final result arrive in uploadhandler.
                        UploadEntity uploadEntity = GsonUtils.fromJson(mJsBridge.getParams(), UploadEntity.class);
                        Map<String, String> map = new HashMap<>();
                        map.put("tenantCode", uploadEntity.getParams().getTenantCode());
                        map.put("fileType", "mp4");
                        map.put("mimeType", "multipart/form-data");

                        mRequestHandle = UploadFileUtil.getInstance().AsyncUpload(WebActivity.this,
                                "file", new File(intent.getStringExtra("path")), map, uploadEntity.getUrl(), uploadhandler, 1, UploadEntity.class, null,
                                "multipart/form-data", true);

                        showUploadDialog("视频");
                    } catch (Exception e) {
                        mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                        e.printStackTrace();
                    }
                }
                break;


            case 4115:
                try {
                    UploadEntity uploadEntity = GsonUtils.fromJson(mJsBridge.getParams(), UploadEntity.class);
                    Map<String, String> map = new HashMap<>();
                    map.put("tenantCode", uploadEntity.getParams().getTenantCode());
                    map.put("mimeType", "multipart/form-data");

                    // Request 4115: only the first entry of the picker's shared file list is
                    // uploaded, and the list is cleared so the next pick starts empty. An empty
                    // list returns without answering the page.
                    List<FileEntity> fileList = PickerManager.getInstance().files;
                    if (fileList == null || fileList.isEmpty()) {
                        return;
                    }
                    File file = new File(fileList.get(0).getPath());
                    fileList.clear();
                    mRequestHandle = UploadFileUtil.getInstance().AsyncUpload(WebActivity.this,
                            "file", file, map, uploadEntity.getUrl(), uploadhandler, 1, UploadEntity.class, null,
                            "multipart/form-data", true);

                    showUploadDialog("ppt");
                } catch (Exception e) {
                    Toast.makeText(this, "无法访问该文件", Toast.LENGTH_LONG).show();
                    mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                    e.printStackTrace();
                }

                break;
            case 4116:
                try {
                    // Request 4116 ignores resultCode: the image string from the bridge params is
                    // decoded to a bitmap and saved to the gallery.
                    UploadEntity uploadEntity = GsonUtils.fromJson(mJsBridge.getParams(), UploadEntity.class);
                    BitmapUtil.saveImageToGallery(this, BitmapUtil.stringToBitmap(uploadEntity.getImage()));
                    mJsBridge.getCallBackFunction().onCallBack("{\"success\": 1}");
                } catch (Exception e) {
                    e.printStackTrace();
                    mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                }

                break;
            case 4117:
                if (resultCode == RESULT_OK) {
                    try {
                        // Request 4117 returns a file path whose contents go back as {"image":
                        // base64}; a cancel or a read failure answers {}.
                        String imagePath = intent.getStringExtra("filePath");
                        String base64 = fileToBase64(new File(imagePath));
                        String imageJson = base64 == null ? "{}" : "{\"image\": \"" + base64 + "\"}";
                        mJsBridge.getCallBackFunction().onCallBack(imageJson);
                    } catch (Exception e) {
                        mJsBridge.getCallBackFunction().onCallBack("{}");
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    mJsBridge.getCallBackFunction().onCallBack("{}");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4100:
                requestLocation(mJsInterface.getLocationCallback());
                break;

            default:
                break;
        }
    }
    /**
     * Without fine or coarse location permission, the page's returnLocation receives {success:2}.
     * Otherwise a one-shot listener converts the first fix from BD-09 to WGS-84 and calls the
     * page's callback source. It then stops the service and unregisters itself.
     */
    public void requestLocation(final String callback) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{success:").append(2).append("}");

            String result = "javascript:returnLocation('" + stringBuilder.toString()  + "')";
            mWebView.loadUrl(result);
            return;
        }

        final LocationService locationService = ((AliothApplication) getApplication()).locationService;
        locationService.registerListener(new BDAbstractLocationListener() {
            // Guards against a second fix delivered before stop() takes effect.
            private boolean isLocation = false;
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                try {
                    if(!isLocation) {
                        final JZLocationConverter.LatLng bd09 = new JZLocationConverter.LatLng();
                        bd09.latitude = bdLocation.getLatitude();
                        bd09.longitude = bdLocation.getLongitude();

                        JZLocationConverter.LatLng wgs84 = JZLocationConverter.bd09ToWgs84(bd09);
                        double latitude = wgs84.latitude;
                        double longitude = wgs84.longitude;
                        String[] jsMethod = getCallback(callback);
                        String funcName = jsMethod[0];
                        String content = jsMethod[1];
                        // A converted fix of 30.5, 114.3 is passed as
                        // {success:1,latitude:30.5,longitude:114.3}, an object literal rather than
                        // a string.
                        String js = String.format(Locale.getDefault(),
                                "javascript:var %s=%s;%s(%s);",
                                funcName, content, funcName,
                                "{success:1,latitude:"+latitude + ",longitude:"+ longitude +"}");
                        mWebView.loadUrl(js);

                        locationService.stop();
                        locationService.unregisterListener(this);
                        isLocation = true;
                    }
                } catch (Exception e) {
                    // Any failure while converting or building the script reports {success:2}
                    // through returnLocation instead of the page's own callback.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("{success:").append(2).append("}");

                    String result = "javascript:returnLocation('" + stringBuilder.toString() + "')";
                    mWebView.loadUrl(result);

                    e.printStackTrace();
                }
            }
        });
        locationService.start();
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '%') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    private String[] getCallback(String callback) {
        String callbackStr = callback.replaceAll("(^\"|\"$)", "")
                .replaceAll("//(.*)", "/* $1 */")
                .replaceAll("\r?\n", ";");
        String name = "fun_" + System.currentTimeMillis();
        return new String[]{name, callbackStr};
    }


    /**
     * Back first closes full-screen video, then steps back in web history (also closing any exam
     * camera preview), and only at the first page falls through to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK && null != mCustomView) {
                mTencentWebChromeClient.onHideCustomView();
                return true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    examTakePhotoEnd();
                    return true;
                } else {
                    onBackPressed();
                    return false;
                }

            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Posted to the UI thread so any thread can call it. The flag is set before loading so that
     * doUpdateVisitedHistory clears history once the reloaded address is recorded.
     */
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNeedClearHistory = true;
                mWebView.loadUrl(mWebUrl);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();

        AtyModule.getinstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();

        AtyModule.getinstance().onResume();
    }

    /**
     * Tears down the JS interface and the web view, and clears the main-page reference if it
     * points to this instance. A timed single page also sends its last partial count and back() to
     * the main page. All steps share one try, so an exception in an early step skips the later
     * ones, including unregistering the download receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (mJsInterface != null) {
                mJsInterface.destory();
            }
            mWebView.destroy();
            mWebView = null;
            if(null != appContext.getMainWebActivity() && appContext.getMainWebActivity() == this) {
                appContext.setMainWebActivity(null);
            }

            if (isSingle && mNeedTimer) {
                // The final report carries the seconds counted since the last periodic report: 25
                // if the page closes 25 ticks after one.
                appContext.getMainWebActivity().getWebView().loadUrl("javascript:recordWebActive('" + mTimerStep + "', '" + mExtInfo + "')");
                appContext.getMainWebActivity().getWebView().loadUrl("javascript:back()");
                mTimerStep = 0;
            }

            unregisterReceiver(mDownloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Source sheet for web file inputs. The album choice opens a generic chooser for type 0, or
     * the page's own chooser intent for type 1. The camera choice goes through takeCameraPhoto(1),
     * so the photo answers the same callback. Dismissing without a result answers a pending array
     * callback with null.
     */
    public void showSelectPictrueDialog(int chooserType, WebChromeClient.FileChooserParams fileChooserParams) {
        selectPicDialog = new BottomSheetDialog(this, R.style.Dialog_NoTitle);
        selectPicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mUploadMsgs) {
                    mUploadMsgs.onReceiveValue(null);
                    mUploadMsgs = null;
                }
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_select_pictrue, null);
        TextView tv_album = view.findViewById(R.id.tv_select_pictrue_album);
        tv_album.setText("从本机选择");
        TextView tv_camera = view.findViewById(R.id.tv_select_pictrue_camera);
        TextView tv_cancel = view.findViewById(R.id.tv_select_pictrue_cancel);


        tv_album.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                if (chooserType == 0) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_FILE_CHOOSER_CODE);
                } else {
                    try {
                        Intent fileIntent = fileChooserParams.createIntent();
                        startActivityForResult(fileIntent, REQUEST_SELECT_FILE_CODE);
                    } catch (ActivityNotFoundException e) {
                        // No activity can handle the page's chooser intent, so the stored array
                        // callback is dropped.
                        mUploadMsgs = null;
                    }
                }

            }
        });

        tv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takeCameraPhoto(1);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
            }
        });

        selectPicDialog.setContentView(view);
        selectPicDialog.show();

    }

    /**
     * Variant without a web callback. The album opens the multi-image selector under 4099, and the
     * camera uses type 2, so results reach the page through getPhotoList instead of a chooser
     * callback.
     */
    protected void showSelectPictrueDialog() {

        selectPicDialog = new BottomSheetDialog(this, R.style.Dialog_NoTitle);
        selectPicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mUploadMsgs) {
                    mUploadMsgs.onReceiveValue(null);
                    mUploadMsgs = null;
                }
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_select_pictrue, null);
        TextView tv_album = view.findViewById(R.id.tv_select_pictrue_album);
        tv_album.setText("从本机选择");
        TextView tv_camera = view.findViewById(R.id.tv_select_pictrue_camera);
        TextView tv_cancel = view.findViewById(R.id.tv_select_pictrue_cancel);


        tv_album.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                ImageSelector.show(WebActivity.this, 4099);
            }
        });

        tv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takeCameraPhoto(2);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
            }
        });

        selectPicDialog.setContentView(view);
        selectPicDialog.show();

    }

    /**
     * Video source sheet: the gallery returns under 4112 and the in-app recorder under 4113. Both
     * paths continue to the player and then to the upload in 4114.
     */
    public void showSelectCameraDialog() {
        selectPicDialog = new BottomSheetDialog(this, R.style.Dialog_NoTitle);
        selectPicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mUploadMsgs) {
                    mUploadMsgs.onReceiveValue(null);
                    mUploadMsgs = null;
                }
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_select_pictrue, null);
        TextView tv_album = view.findViewById(R.id.tv_select_pictrue_album);
        tv_album.setText("从本机选择");
        TextView tv_camera = view.findViewById(R.id.tv_select_pictrue_camera);
        TextView tv_cancel = view.findViewById(R.id.tv_select_pictrue_cancel);


        tv_album.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                Intent intentPick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // Restricted to mp4 files, matching the fileType mp4 sent with the 4114 upload.
                intentPick.setType("video/mp4");
                startActivityForResult(intentPick, 4112);
                selectPicDialog.dismiss();
            }
        });

        tv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentVideoRecord = new Intent(WebActivity.this, VideoRecorderActivity.class);
                startActivityForResult(intentVideoRecord, 4113);
                selectPicDialog.dismiss();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
            }
        });

        selectPicDialog.setContentView(view);
        selectPicDialog.show();

    }


    /**
     * Checks for any camera, then lets PermissionsActivity request CAMERA under 4098. The type in
     * the bundle returns to the 4098 branch, which starts the system camera. Type 1 answers the
     * web file callbacks; type 2 sends the path to getPhotoList.
     */
    protected void takeCameraPhoto(int type) {
        boolean hasSystemFeature = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
        if (!hasSystemFeature) {
            Toast.makeText(this, "设备无摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        PermissionsActivity.startActivityForResult(this, 4098, bundle, Manifest.permission.CAMERA);
    }

    /**
     * Compresses the captured photo, asks the media scanner to index the compressed file, then
     * delivers by type. Type 1 answers whichever chooser callback is still pending, checking both.
     * Any other type sends the uncompressed original path to getPhotoList as a one-element JSON
     * array.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void takePictureFromCamera(int type) {
        if (null == mFileFromCamera || !mFileFromCamera.exists()) {
            return;
        }
        String cameraPhotoPath = mFileFromCamera.getAbsolutePath();

        File compressedFile = ZpImageUtils.compressImage(WebActivity.this, cameraPhotoPath, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
        Uri compressedUri = Uri.fromFile(compressedFile);


        // 拍摄完毕,通知系统图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, compressedUri);
        sendBroadcast(intent);

        if (type == 1) {//单选

            if (null != mUploadMsg) {
                mUploadMsg.onReceiveValue(compressedUri);
                mUploadMsg = null;
            }
            if (null != mUploadMsgs) {
                Uri[] results = new Uri[]{compressedUri};
                mUploadMsgs.onReceiveValue(results);
                mUploadMsgs = null;
            }
        } else {//多选
            ArrayList<String> filePaths = new ArrayList<String>();

            filePaths.add(Uri.parse(cameraPhotoPath).toString());

            String data = GsonUtils.toJson(filePaths);
            mWebView.loadUrl("javascript:getPhotoList('" + data + "')");
        }
    }


    public void sharedUrl(String url) {
        UmengShareManager.getInstance().shareBoard(this, url);
    }

    /**
     * Single pages reach the main page's web view through this getter for recordWebActive and
     * back().
     */
    public ZpWebView getWebView() {
        return mWebView;
    }

    /**
     * Login result for the room entered in 4103. An error shows its message. Otherwise role 1
     * opens the student screen and every other role the teacher screen, passing the room name,
     * teacher and introduction.
     */
    @Override
    public void onLocalUserLoginResponse(V2Error v2Error, Map<String, Object> stringObjectMap) {
        try {
            LoadingProgressDialog.cancelLoadingDialog();
            if(v2Error != null) {
                Toast.makeText(AliothApplication.getInstance(), v2Error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent;
                if(mV2LiveInfo.getRole() == 1) {
                    intent = new Intent(this, LiveV2StuActivity.class);
                } else {
                    intent = new Intent(this, LiveV2TeaActivity.class);
                }
                intent.putExtra("directName", mV2LiveInfo.getDirectHomeName());
                intent.putExtra("directTeacher", mV2LiveInfo.getDirectTeacher());
                intent.putExtra("introduce", mV2LiveInfo.getIntroduce());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relayed as a local broadcast with action leave_v2_live, for whichever live screen listens
     * for it.
     */
    @Override
    public void onLocalUserLeaveRoomResponse() {
        try {
            Intent intent = new Intent("leave_v2_live");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnterConfFailResponse() {
        // Closes the loading dialog opened in the 4103 branch.
        LoadingProgressDialog.cancelLoadingDialog();
        Toast.makeText(AliothApplication.getInstance(), "进入房间失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onKickConfResponse() {

    }

    @Override
    public void onLocalUserJoinRoomResponse(V2Error v2Error, Map<String, Object> stringObjectMap) {

    }

    @Override
    public void onLocalUserOpenVoiceResponse(V2Error v2Error) {

    }

    @Override
    public void onLocalUserUnopenVoiceResponse(V2Error v2Error) {

    }


    /**
     * Receives upload progress and completion from UploadFileUtil. Progress becomes a percentage
     * capped at 100: 512 of 2048 gives 25, and a total of 0 gives 0 for a current of 0 and 100
     * otherwise, via NaN and infinity casts. Any other message means completion: a parsed
     * UploadEntity answers {"success": 1, "res": ...}, null answers success 2, and the dialog
     * closes.
     */
    Handler uploadhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == UploadFileUtil.PROGRESS) {
                    long current = msg.getData().getLong("currentSize");
                    long total = msg.getData().getLong("totalSize");
                    int percent = (int) ((double) current / (double) total * 100);
                    if (percent > 100) {
                        percent = 100;
                    }
                    if (mUploadDialog != null) {
                        mUploadDialog.setData(percent);
                    }
                } else {
                    try {
                        UploadEntity entity = (UploadEntity) msg.obj;
                        if (entity != null) {
                            String result = "{\"success\": 1, \"res\":" + GsonUtils.toJson(entity) + "}";
                            mJsBridge.getCallBackFunction().onCallBack(result);
                        } else {
                            mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                        }

                        closeUploadDialog();
                    } catch (Exception e) {
                        mJsBridge.getCallBackFunction().onCallBack("{\"success\": 2}");
                        mUploadDialog.dismiss();
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Builds the dialog only when none exists, putting the type word into the upload tip string.
     * Back and outside touches cannot dismiss it, so before completion its cancel button, which
     * calls cancelUpload, is the only way to close it.
     */
    private void showUploadDialog(String type) {
        if (mUploadDialog == null) {
            String tipText = String.format(getResources().getString(R.string.upload_dialog_tip), type);
            mUploadDialog = new UploadDialog(WebActivity.this, tipText);
            mUploadDialog.setCancelable(false);
            mUploadDialog.setCanceledOnTouchOutside(false);
            mUploadDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelUpload();
                }
            });
        }
        mUploadDialog.show();
    }

    /**
     * Nulling the field makes the next showUploadDialog build a fresh dialog with its own type
     * word.
     */
    private void closeUploadDialog() {
        if (mUploadDialog != null) {
            mUploadDialog.dismiss();
            mUploadDialog = null;
        }
    }

    /**
     * Closes the dialog at once and cancels the request on a separate thread, with interruption
     * allowed.
     */
    public void cancelUpload() {
        closeUploadDialog();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (mRequestHandle != null) {
                    mRequestHandle.cancel(true);
                    mRequestHandle = null;
                }
            }
        });
        thread.start();
    }

    /**
     * Enqueues the APK with the system DownloadManager into the configured folder and listens for
     * completion broadcasts. checkDownloadStatus installs it once the stored task id reports
     * success.
     */
    public void downloadApk(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(Configs.IMAGE_LOCAL_APK_FILES_SAVE_PATH, "XueQi.apk")));
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mDownloadTaskId = mDownloadManager.enqueue(request);

        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Fires for any completed download; the query in checkDownloadStatus narrows it to
     * mDownloadTaskId.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadTaskId);
        Cursor c = mDownloadManager.query(query);
        // Only STATUS_SUCCESSFUL acts; paused, pending, running and failed are ignored, and the
        // cursor is closed afterwards.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    File file = new File(Configs.IMAGE_LOCAL_APK_FILES_SAVE_PATH + "XueQi.apk");
                    installAPK(file);
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
            }
        }
        c.close();
    }

    /**
     * A missing file means no install prompt. From N on, the APK is shared as a FileProvider
     * content URI with read permission, because file URIs cannot leave the app there.
     */
    protected void installAPK(File file) {
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
        } else {
            apkUri = Uri.fromFile(file);
        }
        intent.setDataAndType(apkUri,
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Opens a front-camera preview in an overlay the user can drag, then answers the pending
     * bridge callback with success "1", a string here, unlike the numeric codes elsewhere.
     */
    public void examTakePhotoStart() {
        mCameraView = new CameraUtils.CameraView(WebActivity.this, CameraUtils.FRONT);

        mLayoutCameraView.removeAllViews();
        mLayoutCameraView.addView(mCameraView);
        mLayoutCameraView.setVisibility(View.VISIBLE);
        // 拖动摄像头预览窗口
        mLayoutCameraView.setOnTouchListener(new View.OnTouchListener() {
            private double lastX, lastY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Dragging uses raw screen coordinates and adds each move's delta to the overlay's
                // translation: a press at (100, 200) followed by a move to (130, 180) shifts it by
                // +30, -20.
                double x = motionEvent.getRawX();
                double y = motionEvent.getRawY();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    lastX = x;
                    lastY = y;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    double dx = x - lastX;
                    double dy = y - lastY;
                    mLayoutCameraView.setTranslationX((float) (mLayoutCameraView.getTranslationX() + dx));
                    mLayoutCameraView.setTranslationY((float) (mLayoutCameraView.getTranslationY() + dy));

                    lastX = x;
                    lastY = y;
                }

                return true;
            }
        });

        mJsBridge.getCallBackFunction().onCallBack("{\"success\": \"1\"}");
    }

    /**
     * Does nothing without an open preview. The captured JPEG bytes are rotated by 270 degrees,
     * saved, and returned as {"image": base64}, or {} if the saved file cannot be read. The
     * preview is restarted because the camera stops previewing after takePicture.
     */
    public void examTakePhoto(final CallBackFunction callBackFn) {
        if (null == mCameraView || null == mCameraView.getCamera()) {
            return;
        }


        mCameraView.getCamera().takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    byte[] rotated = CameraUtils.rotateBitmap(WebActivity.this, data, 270);
                    String path = CameraUtils.saveFile(rotated);
                    String base64 = fileToBase64(new File(path));

                    String result = base64 == null ? "{}" : "{\"image\": \"" + base64 + "\"}";

                    mJsBridge.getCallBackFunction().onCallBack(result);
                    mCameraView.getCamera().startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Releases the camera and hides the overlay. It runs on every Back-driven history step; when
     * no preview was ever opened, the resulting exception is caught and printed.
     */
    public void examTakePhotoEnd() {
        try {
            mCameraView.release();
            mLayoutCameraView.removeAllViews();
            mLayoutCameraView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
