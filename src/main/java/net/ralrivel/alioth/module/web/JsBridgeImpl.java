/*
 * Registers named JavaScript bridge handlers on the hosting WebActivity's web view, all from the
 * constructor, so each page call such as startRecord or downLoadResource reaches one anonymous
 * BridgeHandler. Handlers that finish later store the page's CallBackFunction in
 * mCallBackFunction, a single shared slot, so each such call replaces the one before and the
 * eventual reply goes to the most recent caller. Permission-gated actions start activities under
 * request codes and leave the reply to the stored callback, which the getters expose together with
 * the recorder and the raw params. Uploads report through uploadHandler; downloads go into the
 * local files folder after an isInsideFolder check and add a library row through DatumeBaseDao.
 * Replies are JSON strings where success 1 means success and 2 means failure.
 */
package net.ralrivel.alioth.module.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.chs.filepicker.filepicker.FilePickerActivity;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.loopj.android.http.RequestHandle;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.db.dao.DatumeBaseDao;
import net.ralrivel.alioth.entity.DatumeBaseEntity;
import net.ralrivel.alioth.entity.ExamCameraEntity;
import net.ralrivel.alioth.entity.ShareEntity;
import net.ralrivel.alioth.entity.UploadEntity;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.alioth.module.share.UmengShareManager;
import net.ralrivel.alioth.utils.RecordingUtils;
import net.ralrivel.alioth.widget.LoadingProgressDialog;
import net.ralrivel.lib.entity.DownloadEntity;
import net.ralrivel.lib.network.http.UploadFileUtil;
import net.ralrivel.lib.permissions.PermissionsActivity;
import net.ralrivel.lib.utils.GsonUtils;
import net.ralrivel.lib.utils.HttpDownLoadUtil;
import net.ralrivel.lib.utils.SDCardUtil;
import net.ralrivel.lib.utils.StringUtil;
import net.ralrivel.lib.widget.dialog.UploadDialog;

public class JsBridgeImpl implements IJsBridge {

    private RecordingUtils mRecordingUtils;
    /**
     * Callback of the latest handler that answers later; overwritten by each such handler and read
     * by uploadHandler and the download handlers when their result arrives.
     */
    private CallBackFunction mCallBackFunction;
    private WebActivity mActivity;
    /**
     * Handle of the running recording upload, kept so cancelUpload can cancel it; set to null once
     * cancelled.
     */
    private RequestHandle mRequestHandle;
    /**
     * Progress dialog of the running recording upload; null when none is shown, which
     * uploadHandler checks before setting progress.
     */
    private UploadDialog mUploadDialog;
    /**
     * Raw JSON string of the last chooseVideo, uploadPPT or saveImage call, stored before their
     * permission or picker activity starts.
     */
    private String params;

    /**
     * The recorder is created before any registration because the recording handlers use it. Each
     * call below only registers one handler, which does nothing until the page invokes it;
     * getDeviceAvailableSpace also reads the free size, and its return value is ignored here.
     */
    public JsBridgeImpl(WebActivity webActivity) {
        mActivity = webActivity;
        mRecordingUtils = new RecordingUtils(mActivity);
        getRuntimeEnvironment();
        startRecord();
        endRecord();
        deleteRecord();
        uploadRecord();
        chooseVideo();
        uploadPPT();
        getClientIP();
        shareAction();
        saveImage();
        downLoadResource();
        downLoadResources();
        isFileExist();
        getDeviceAvailableSpace();
        examPushSign();
        controlExamCameraView();
        examTakePhoto();
    }

    @Override
    public void getRuntimeEnvironment() {
        mActivity.getWebView().registerHandler("getRuntimeEnvironment", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Replies at once with a fixed platform value of app, without reading data.
                function.onCallBack("{\"platform\": \"app\"}");
            }
        });
    }

    @Override
    public void startRecord() {
        mActivity.getWebView().registerHandler("startRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Only stores the callback and starts the permission request with code 4104; this
                // handler sends no reply itself.
                mCallBackFunction = function;
                PermissionsActivity.startActivityForResult(mActivity, 4104, "android.permission.RECORD_AUDIO",  "android.permission.WRITE_EXTERNAL_STORAGE",  "android.permission.READ_EXTERNAL_STORAGE");
            }
        });
    }

    @Override
    public void endRecord() {
        mActivity.getWebView().registerHandler("endRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Stopping the recorder replies success 1; any exception from it becomes
                    // success 2 instead of reaching the bridge.
                    mRecordingUtils.resolveStopRecord();
                    function.onCallBack("{\"success\": 1}");
                } catch (Exception e) {
                    function.onCallBack("{\"success\": 2}");
                }
            }
        });
    }

    @Override
    public void deleteRecord() {
        mActivity.getWebView().registerHandler("deleteRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Calls resolveError on the recorder and replies as endRecord does: 1 when it
                    // returns, 2 on any exception.
                    mRecordingUtils.resolveError();
                    function.onCallBack("{\"success\": 1}");
                } catch (Exception e) {
                    function.onCallBack("{\"success\": 2}");
                }
            }
        });
    }

    @Override
    public void uploadRecord() {
        mActivity.getWebView().registerHandler("uploadRecord", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Fills the upload tip's format placeholder with the word for recording.
                    String msg = String.format(mActivity.getResources().getString(R.string.upload_dialog_tip), "录音");
                    mUploadDialog = new UploadDialog(mActivity, msg);
                    // Back and outside touches do not close the dialog, so the user closes it
                    // through the cancel listener, which calls cancelUpload.
                    mUploadDialog.setCancelable(false);
                    mUploadDialog.setCanceledOnTouchOutside(false);
                    mUploadDialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelUpload();
                        }
                    });
                    mUploadDialog.show();
                    // Stored before the upload starts so uploadHandler can answer this call when
                    // the final message arrives.
                    mCallBackFunction = function;
                    // If parsing yields null or params is missing, the NullPointerException from
                    // the lines below lands in the catch, which closes the dialog and replies
                    // success 2.
                    UploadEntity entity = GsonUtils.fromJson(data, UploadEntity.class);
                    Map<String, String> params = new HashMap<>();
                    params.put("tenantCode", entity.getParams().getTenantCode());
                    params.put("mimeType", "multipart/form-data");
                    // Uploads the file at the recorder's current path; the returned handle is kept
                    // for cancelUpload, and progress and the result arrive on uploadHandler.
                    File file = new File(mRecordingUtils.getFilePath());
                    mRequestHandle = UploadFileUtil.getInstance().AsyncUpload(mActivity, "file", file, params, entity.getUrl(), uploadHandler, 1, UploadEntity.class, null, "multipart/form-data", true);
                } catch (Exception e) {
                    cancelUpload();
                    function.onCallBack("{\"success\": 2}");
                }
            }
        });
    }

    @Override
    public void chooseVideo() {
        mActivity.getWebView().registerHandler("chooseVideo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    mCallBackFunction = function;
                    // Keeps the raw request in params before the permission activity starts with
                    // code 4105; no reply is sent unless this throws.
                    setParams(data);
                    PermissionsActivity.startActivityForResult(mActivity, 4105, "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",  "android.permission.READ_EXTERNAL_STORAGE");
                } catch (Exception e) {
                    function.onCallBack("{\"success\": 2}");
                }
            }
        });
    }

    @Override
    public void uploadPPT() {
        mActivity.getWebView().registerHandler("uploadPPT", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    mCallBackFunction = function;
                    // Stores the request, then opens the file picker limited to ppt and pptx under
                    // request code 4115; only a thrown exception is answered here, with 2.
                    setParams(data);
                    // 进入文件选择器
                    Intent intent = new Intent(mActivity, FilePickerActivity.class);
                    //设置文件类型
                    intent.putExtra("fileTypes", new String[]{"ppt", "pptx"});
                    mActivity.startActivityForResult(intent, 4115);
                } catch (Exception e) {
                    function.onCallBack("{\"success\": 2}");
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void getClientIP() {
        mActivity.getWebView().registerHandler("getClientIP", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Reads the Wi-Fi IPv4 address as an int and formats it with int2ip; the reply
                    // key is spelled ipAdress exactly.
                    WifiManager wifiManager = (WifiManager) mActivity.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddr = wifiInfo.getIpAddress();
                    String ip = int2ip(ipAddr);
                    function.onCallBack("{\"ipAdress\":\""+ip+"\"}");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure replies with null rather than a success code.
                    function.onCallBack(null);
                }
            }
        });
    }

    @Override
    public void shareAction() {
        mActivity.getWebView().registerHandler("shareAction", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // On success no reply is sent; only an exception from parsing or sharing
                    // answers, with null.
                    ShareEntity shareEntity = GsonUtils.fromJson(data, ShareEntity.class);
                    UmengShareManager.getInstance().share(mActivity, shareEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    function.onCallBack(null);
                }
            }
        });
    }

    @Override
    public void saveImage() {
        mActivity.getWebView().registerHandler("saveImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Stores the callback and the request, then asks for storage permissions under
                // request code 4116; no reply is sent here.
                mCallBackFunction = function;
                setParams(data);
                PermissionsActivity.startActivityForResult(mActivity, 4116, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            }
        });
    }

    @Override
    public void downLoadResource() {
        mActivity.getWebView().registerHandler("downLoadResource", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Storage permission is requested on every call; both outcomes answer through this
                // call's own function.
                AndPermission.with(mActivity)
                        .runtime()
                        .permission(Permission.Group.STORAGE)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are allowed.
                                mCallBackFunction = function;
                                // A null, empty or escaping identifier, for example ../x, is
                                // refused with success 2 before any download starts.
                                DownloadEntity entity = GsonUtils.fromJson(data, DownloadEntity.class);
                                if (!isInsideFolder(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, entity.getResourceIdentifier())) {
                                    function.onCallBack("{\"success\": 2}");
                                    return;
                                }
                                // downLoadFile replies later through mCallBackFunction, which was
                                // set just above.
                                downLoadFile(entity.getResourceLocation(), entity.getResourceIdentifier());
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are not allowed.
                                function.onCallBack("{\"success\": 2}");
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public void downLoadResources() {
        mActivity.getWebView().registerHandler("downLoadResources", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                AndPermission.with(mActivity)
                        .runtime()
                        .permission(Permission.Group.STORAGE)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are allowed.
                                mCallBackFunction = function;
                                try {
                                    // Every item is checked before anything downloads, so one null
                                    // item or bad identifier rejects the whole list; a null list
                                    // skips the check and goes to downLoadFiles as it is.
                                    DownloadEntity entity = GsonUtils.fromJson(data, DownloadEntity.class);
                                    List<DownloadEntity> resourceList = entity.getResourceList();
                                    if (null != resourceList) {
                                        for (DownloadEntity item : resourceList) {
                                            if (null == item || !isInsideFolder(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, item.getResourceIdentifier())) {
                                                mCallBackFunction.onCallBack("{\"success\": 2}");
                                                return;
                                            }
                                        }
                                    }
                                    downLoadFiles(resourceList);
                                } catch (Exception e) {
                                    // Any exception, such as a null parse result, answers 2.
                                    mCallBackFunction.onCallBack("{\"success\": 2}");
                                    e.printStackTrace();
                                }
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are not allowed.
                                function.onCallBack("{\"success\": 2}");
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public void isFileExist() {
        mActivity.getWebView().registerHandler("isFileExist", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mCallBackFunction = function;
                // Parsed before the permission request and outside any try, so the granted branch
                // reads entity from this handler's scope.
                DownloadEntity entity = GsonUtils.fromJson(data, DownloadEntity.class);
                AndPermission.with(mActivity)
                        .runtime()
                        .permission(Permission.Group.STORAGE)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are allowed.
                                File file = new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH + entity.getResourceIdentifier());
                                // The file path is the folder string followed directly by the
                                // identifier, whereas isInsideFolder joins them as parent and
                                // child; success 1 needs both the check to pass and the file to
                                // exist.
                                if (isInsideFolder(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, entity.getResourceIdentifier()) && file.exists()) {
                                    mCallBackFunction.onCallBack("{\"success\": 1}");
                                } else {
                                    mCallBackFunction.onCallBack("{\"success\": 2}");
                                }
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Storage permission are not allowed.
                                mCallBackFunction.onCallBack("{\"success\": 2}");
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public String getDeviceAvailableSpace() {
        mActivity.getWebView().registerHandler("getDeviceAvailableSpace", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The page gets the free size as a string read on each call; the value this method
                // returns is read once, at registration.
                function.onCallBack(String.valueOf(SDCardUtil.getSDFreeSize()));
            }
        });
        return String.valueOf(SDCardUtil.getSDFreeSize());
    }

    @Override
    public void examPushSign() {
       mActivity.getWebView().registerHandler("examPushSign", new BridgeHandler() {
           @Override
           public void handler(String data, CallBackFunction function) {
               // Keeps the callback and opens CameraActivity under request code 4117; no reply is
               // sent here.
               mCallBackFunction = function;
               Intent intent = new Intent(mActivity, CameraActivity.class);
               mActivity.startActivityForResult(intent, 4117);
           }
       });
    }

    @Override
    public void controlExamCameraView() {
        mActivity.getWebView().registerHandler("controlExamCameraView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mCallBackFunction = function;
                ExamCameraEntity entity = GsonUtils.fromJson(data, ExamCameraEntity.class);
                // Any value other than 1 ends exam photo taking; a null switchOn or parse result
                // throws out of the handler, as there is no try. The stored callback is not
                // answered here.
                if (entity.getSwitchOn().equals("1")) {
                    mActivity.examTakePhotoStart();
                } else {
                    mActivity.examTakePhotoEnd();
                }

            }
        });
    }

    @Override
    public void examTakePhoto() {
        mActivity.getWebView().registerHandler("examTakePhoto", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mCallBackFunction = function;
                // Hands the callback to the activity; this handler sends no reply itself.
                mActivity.examTakePhoto(mCallBackFunction);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // PROGRESS messages only report progress. Any other message is the final result, with
                // msg.obj holding the UploadEntity, or null for failure.
                if(msg.what == UploadFileUtil.PROGRESS){
                    // Sizes become doubles so the division keeps its fraction: 512 of 2048 bytes
                    // gives 0.25, so 25. A zero totalSize gives NaN or infinity; the cast turns
                    // these into 0 or Integer.MAX_VALUE, and the clamp lowers the latter to 100.
                    double currentSize = msg.getData().getLong("currentSize");
                    double totalSize = msg.getData().getLong("totalSize");
                    int progress = (int) ((currentSize / totalSize)* 100);
                    if (progress > 100){
                        progress = 100;
                    }
                    // The dialog is null once cancelUpload has run, while a progress message may
                    // still be queued.
                    if(null != mUploadDialog) {
                        mUploadDialog.setData(progress);
                    }
                }
                else {
                    UploadEntity entity = (UploadEntity) msg.obj;
                    if (null != entity) {
                        // Builds {"success": 1, "res": ...} by hand so the entity is embedded as a
                        // JSON object rather than a quoted string.
                        StringBuilder sb = new StringBuilder();
                        sb.append("{")
                                .append("\"success\"").append(": ")
                                .append("1").append(", ")
                                .append("\"res\"").append(":")
                                .append(GsonUtils.toJson(entity)).append("}");
                        mCallBackFunction.onCallBack(sb.toString());
                    } else {
                        mCallBackFunction.onCallBack("{\"success\": 2}");
                    }
                    // After either outcome the dialog is closed and cleared, marking no upload as
                    // running.
                    mUploadDialog.dismiss();
                    mUploadDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public CallBackFunction getCallBackFunction() {
        return mCallBackFunction;
    }

    @Override
    public RecordingUtils getRecordingUtils() {
        return mRecordingUtils;
    }

    /**
     * Returns the raw JSON last stored by chooseVideo, uploadPPT or saveImage; null until one of
     * them runs.
     */
    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * 取消上传
     */
    public void cancelUpload() {
        // The dialog is closed at once on the calling thread.
        if (null != mUploadDialog) {
            mUploadDialog.dismiss();
            mUploadDialog = null;
        }
        // Cancelling the request, with interruption allowed, runs on a new thread; with no handle
        // stored it does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != mRequestHandle) {
                    mRequestHandle.cancel(true);
                    mRequestHandle = null;
                }
            }
        }).start();

    }

    /**
     * Returns true only when fileName, resolved under baseDir with dot segments and links made
     * canonical, lands strictly below baseDir. A separator is appended before the prefix test so
     * /data/files rejects /data/files2/x, and a name of . resolves to the base itself and fails. A
     * null baseDir becomes the empty path, which resolves to the working directory; null or empty
     * names and I/O errors return false.
     */
    private static boolean isInsideFolder(String baseDir, String fileName) {
        if (null == fileName || fileName.isEmpty()) {
            return false;
        }
        try {
            File base = new File(null == baseDir ? "" : baseDir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the lowest byte as the first octet: 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF
     * after each arithmetic shift keeps every octet within 0 to 255 even when the sign bit is set.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }


    // 下载文件
    private void downLoadFile(String location, final String fileName) {
        // A loading dialog covers the download; the handler below closes it on the first message
        // it gets, whatever its kind.
        LoadingProgressDialog.showLoadingProgressDialog(mActivity, "下载中，请稍后...");
        HttpDownLoadUtil downLoadUtil = new HttpDownLoadUtil(location, Configs.DATABASE_LOCAL_FILES_SAVE_PATH);
        downLoadUtil.downAndSavefile(fileName, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LoadingProgressDialog.cancelLoadingDialog();
                if (msg.arg1 == HttpDownLoadUtil.DOWNLOAD_MESSAGE) {
                    // arg2 of -1 means failure; any other value is taken as success and recorded
                    // in the library.
                    if (msg.arg2 == -1) {
                        mCallBackFunction.onCallBack("{\"success\": 2, \"message\": \"保存失败\"}");
                        Toast.makeText(AliothApplication.getInstance(), "保存到资料库失败，存储空间不足或网络状态不佳，请稍后重试！", Toast.LENGTH_LONG).show();
                    } else {
                        // 成功
                        try {
                            // Each download adds a library row with fresh ids, the current user,
                            // and the bare file name as both name and path. A failure while saving
                            // replies 2, and the completion toast after the try is still shown.
                            DatumeBaseDao baseDao = new DatumeBaseDao(mActivity);
                            DatumeBaseEntity baseEntity = new DatumeBaseEntity();
                            baseEntity.setId(StringUtil.getUUID());
                            baseEntity.setResId(String.valueOf(UUID.randomUUID()));
                            baseEntity.setUserId(UserManager.getInstance().getCurrentUser().getUserId());
                            baseEntity.setName(fileName);
                            baseEntity.setPath(fileName);
                            baseEntity.setCreateTime(new Date());
                            baseDao.save(baseEntity);
                            mCallBackFunction.onCallBack("{\"success\": 1, \"message\": \"\"}");
                        } catch (Exception e) {
                            mCallBackFunction.onCallBack("{\"success\": 2, \"message\": \"保存失败\"}");
                            e.printStackTrace();
                        }
                        Toast.makeText(AliothApplication.getInstance(), "已完成下载，请前往我的>资料库>文件查看", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void downLoadFiles(List<DownloadEntity> list) {
        LoadingProgressDialog.showLoadingProgressDialog(mActivity, "下载中，请稍后...");
        // Downloads with an empty base URL; the handler treats arg2 0 as one file done with its
        // name in obj, 1 as the whole list done, and -1 as failure.
        HttpDownLoadUtil downLoadUtil = new HttpDownLoadUtil("", Configs.DATABASE_LOCAL_FILES_SAVE_PATH);
        downLoadUtil.downAndSavefiles(list, new Handler() {
            // Set once a library row fails to save; the page has been answered with the failure.
            private boolean saveFailed;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 == HttpDownLoadUtil.DOWNLOAD_MESSAGE) {
                    if (msg.arg2 == -1) {
                        LoadingProgressDialog.cancelLoadingDialog();
                        mCallBackFunction.onCallBack("{\"success\": 2, \"message\": \"保存失败\"}");
                        Toast.makeText(AliothApplication.getInstance(), "保存到资料库失败，存储空间不足或网络状态不佳，请稍后重试！", Toast.LENGTH_LONG).show();
                    } else if(msg.arg2 == 0){
                        // 单个文件下载完成，记录到资料库
                        try {
                            String fileName = (String)msg.obj;
                            DatumeBaseDao baseDao = new DatumeBaseDao(mActivity);
                            DatumeBaseEntity baseEntity = new DatumeBaseEntity();
                            baseEntity.setId(StringUtil.getUUID());
                            baseEntity.setResId(String.valueOf(UUID.randomUUID()));
                            baseEntity.setUserId(UserManager.getInstance().getCurrentUser().getUserId());
                            baseEntity.setName(fileName);
                            baseEntity.setPath(fileName);
                            baseEntity.setCreateTime(new Date());
                            baseDao.save(baseEntity);
                        } catch (Exception e) {
                            // Setting the flag keeps the arg2 1 branch from also reporting success
                            // for this batch.
                            saveFailed = true;
                            LoadingProgressDialog.cancelLoadingDialog();
                            mCallBackFunction.onCallBack("{\"success\": 2, \"message\": \"保存失败\"}");
                            e.printStackTrace();
                        }
                    } else if (msg.arg2 == 1 && !saveFailed){
                        LoadingProgressDialog.cancelLoadingDialog();
                        mCallBackFunction.onCallBack("{\"success\": 1, \"message\": \"\"}");
                        Toast.makeText(AliothApplication.getInstance(), "已完成下载，请前往我的>资料库>文件查看", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

}
