/*
 * Hosts a full-screen VideoRecorderView and returns the recorded file's path and size to the
 * caller. onCreate hides the title and system bars, takes a screen-bright wake lock and passes the
 * maximum recording time from the intent. It then wires the finish, rotation-permission and cancel
 * callbacks and starts an orientation listener that feeds a recording rotation to the view. The
 * wake lock is dropped in onPause and taken again in onResume; the recorder view turns the
 * orientation listener on and off, and onDestroy disables it.
 */
package net.ralrivel.alioth.module.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.widget.recordvideo.VideoRecorderView;

/**
 * Video recorder UI
 */
public class VideoRecorderActivity extends Activity {
    private static final String CLASS_LABEL = "VideoRecorderActivity";
    private VideoRecorderView mVideoRecorderView;

    private PowerManager.WakeLock mWakeLock;

    private ImageView mIvCancel;

    private OrientationEventListener mOrientationEventListener;

    private int mRotationFlag = 90;
    private int mRotationRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the display on while recording; onPause releases the lock and nulls the field so
        // onResume knows to take a new one.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                CLASS_LABEL);
        mWakeLock.acquire();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_recorder);
        mVideoRecorderView = findViewById(R.id.recorder_view);
        // A missing "time" extra gives the default 500, while a null intent or an explicit 0 falls
        // back to 300; any other value, negative ones included, is passed on unchanged.
        if (getIntent() == null||getIntent().getIntExtra("time",500)==0){
            mVideoRecorderView.setRecorderMaxTime(300);
        }else {
            mVideoRecorderView.setRecorderMaxTime(getIntent().getIntExtra("time",500));
        }
        mVideoRecorderView.setOnRecorderFinishListener(new VideoRecorderView.OnRecorderFinishListener() {
            @Override
            public void onRecorderFinish(String path, long size) {
                Intent intent = new Intent();
                intent.putExtra("recorderPath", path);
                intent.putExtra("fileSize", size);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mVideoRecorderView.setOnAllowRotationListener(new VideoRecorderView.OnAllowRotationListener() {
            @Override
            public void onAllowRotation(boolean rotation) {
                // The recorder view may call this before mOrientationEventListener is created
                // further down in onCreate, so a null listener is ignored.
                if (mOrientationEventListener == null) {
                    return;
                }
                if (rotation) {
                    mOrientationEventListener.enable();
                } else {
                    mOrientationEventListener.disable();
                }
            }
        });
        mIvCancel = findViewById(R.id.iv_cancel);

        mIvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops any recording and finishes without setResult, so the caller
                // receives RESULT_CANCELED and no path.
                mVideoRecorderView.stopRecording();
                finish();
            }
        });

        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Maps the device angle to three bands: 0–30 or 330 and above give record rotation
                // 90, 230–310 give 0, and 31–94 give 180. mRotationFlag remembers the band last
                // applied, so the values change only on a switch of band. Other angles, including
                // the unknown value -1, keep the previous rotation; for example 10 sets 90, then
                // 120 leaves it at 90.
                if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                    if (mRotationFlag != 0) {
                        mRotationRecord = 90;
                        mRotationFlag = 0;
                    }
                } else if (orientation >= 230 && orientation <= 310) {
                    if (mRotationFlag != 90) {
                        mRotationRecord = 0;
                        mRotationFlag = 90;
                    }
                } else if (orientation > 30 && orientation < 95) {
                    if (mRotationFlag != 270) {
                        mRotationRecord = 180;
                        mRotationFlag = 270;
                    }
                }
                // Pushed on every sensor event even when unchanged; before any band has matched,
                // the value is 0.
                mVideoRecorderView.setRotationRecord(mRotationRecord);
            }
        };
        mOrientationEventListener.enable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    CLASS_LABEL);
            mWakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks from reaching the recorder view after the activity is gone.
        mOrientationEventListener.disable();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
