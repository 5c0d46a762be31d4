/*
 * Full-screen capture screen that asks for the camera and storage permission groups and builds its
 * preview and buttons only after both are granted; a denial closes it. The take button calls the
 * camera, then swaps the capture controls for retake and upload. mPictureCallback rotates,
 * compresses and saves the shot into mFilePath, and upload returns that path to the caller as the
 * "filePath" extra with RESULT_OK. currentCameraType is shared by changeCamera, which rebuilds the
 * preview, and the callback, which picks the rotation from it.
 */
package net.ralrivel.alioth.module.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.IOException;
import java.util.List;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.module.utils.CameraUtils;

public class CameraActivity extends Activity implements View.OnClickListener {

    /**
     * Stays null until permissions are granted, and changeCamera replaces it on each switch.
     */
    private CameraUtils.CameraView mCameraView = null;
    LinearLayout mLayoutCamera = null;
    // 摄像头类型，在 FRONT 和 BACK 之间切换
    private int currentCameraType = CameraUtils.FRONT;
    TextView mTvCancel;
    ImageView mIvTake;
    ImageView mIvRotate;
    TextView mTvRetake;
    TextView mTvUpload;
    /**
     * Compressed bytes of the latest shot, kept after they are saved.
     */
    private byte[] mData;
    /**
     * Reset to null on each take and set only when the callback saves successfully, so upload
     * waits for a finished file.
     */
    private String mFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which happens later in onGranted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // All view fields stay null until onGranted runs. Denial finishes without setResult, so
        // the caller gets the default RESULT_CANCELED.
        AndPermission.with(CameraActivity.this)
            .runtime()
            .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
            .onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    setContentView(R.layout.activity_camera);
                    mLayoutCamera = findViewById(R.id.cameraView);
                    // Clears the container so the new preview is its only child.
                    mLayoutCamera.removeAllViews();
                    mCameraView = new CameraUtils.CameraView(CameraActivity.this, currentCameraType);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mLayoutCamera.addView(mCameraView, params);
                    mTvCancel = findViewById(R.id.tv_cancel);
                    mTvCancel.setOnClickListener(CameraActivity.this);
                    mIvTake = findViewById(R.id.iv_take);
                    mIvTake.setOnClickListener(CameraActivity.this);
                    mIvRotate = findViewById(R.id.iv_rotate);
                    mIvRotate.setOnClickListener(CameraActivity.this);
                    mTvRetake = findViewById(R.id.tv_retake);
                    mTvRetake.setOnClickListener(CameraActivity.this);
                    mTvUpload = findViewById(R.id.tv_upload);
                    mTvUpload.setOnClickListener(CameraActivity.this);
                }
            })
            .onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    finish();
                }
            })
            .start();
    }

    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mIvTake) {
            // Ignores the tap when the view holds no open camera.
            if (mCameraView.getCamera() == null) {
                return;
            }
            mFilePath = null;
            // Only a JPEG callback is given, and it runs asynchronously, so the buttons swap
            // before mFilePath is set.
            mCameraView.getCamera().takePicture(null, null, mPictureCallback);
            mIvTake.setVisibility(View.GONE);
            mTvCancel.setVisibility(View.GONE);
            mIvRotate.setVisibility(View.GONE);
            mTvRetake.setVisibility(View.VISIBLE);
            mTvUpload.setVisibility(View.VISIBLE);
        } else if (v == mIvRotate) {
            try {
                changeCamera();
            } catch (IOException e) {
                // A failed switch is only logged, and the controls stay as they are.
                e.printStackTrace();
            }
        } else if (v == mTvRetake) {
            // Preview stops after takePicture, so a retake must restart it before capturing again.
            mCameraView.getCamera().startPreview();
            mIvTake.setVisibility(View.VISIBLE);
            mTvCancel.setVisibility(View.VISIBLE);
            mIvRotate.setVisibility(View.VISIBLE);
            mTvRetake.setVisibility(View.GONE);
            mTvUpload.setVisibility(View.GONE);
        } else if (v == mTvUpload) {
            // Nothing to send until mPictureCallback has saved this shot.
            if (mFilePath == null) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("filePath", mFilePath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Toggles the type between FRONT and BACK; any other value is left unchanged. The old view is
     * removed and released before the new one opens the other camera.
     */
    private void changeCamera() throws IOException {
        if (currentCameraType == CameraUtils.FRONT) {
            currentCameraType = CameraUtils.BACK;
        } else if (currentCameraType == CameraUtils.BACK) {
            currentCameraType = CameraUtils.FRONT;
        }
        mLayoutCamera.removeAllViews();
        mCameraView.release();
        mCameraView = new CameraUtils.CameraView(CameraActivity.this, currentCameraType);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayoutCamera.addView(mCameraView, params);
    }

    /**
     * 拍照图片回调
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // BACK is turned 90 degrees and every other type 270, so the saved image comes
                // out upright.
                if (currentCameraType != CameraUtils.BACK) {
                    data = CameraUtils.rotateBitmap(CameraActivity.this, data, 270);
                } else {
                    data = CameraUtils.rotateBitmap(CameraActivity.this, data, 90);
                }

                // If rotation, compression or saving throws, mFilePath stays null and upload
                // ignores the tap.
                mData = CameraUtils.compressBitmap(CameraActivity.this, data);
                mFilePath = CameraUtils.saveFile(mData);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mCameraView is still null when permission was denied; the catch absorbs that and any
            // failure from release.
            mCameraView.release();
        } catch (Exception e) {
            ;
        }
    }
}
