/*
 * Shows the back camera's preview under a record button and records video with sound into an MP4
 * in the app's movies folder, or its files folder. The camera opens when the surface is created or
 * at the first recording; the recorder exists only from start to stop, so a non-null recorder
 * marks a running recording. A second tap or the timer ends it: a clean stop reports path and size
 * to the finish listener, while a failed stop, abandonment, surface loss or detach deletes the
 * file.
 */
package net.ralrivel.alioth.widget.recordvideo;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Camera preview with a record button: the first tap starts recording an MP4, the second (or the
 * maximum time) ends it and reports the file to OnRecorderFinishListener.
 */
public class VideoRecorderView extends FrameLayout implements SurfaceHolder.Callback {

    public interface OnRecorderFinishListener {
        void onRecorderFinish(String path, long size);
    }

    /** Told false while recording (the orientation must stay) and true again afterwards. */
    public interface OnAllowRotationListener {
        void onAllowRotation(boolean rotation);
    }

    private final SurfaceView mSurfaceView;
    private final TextView mBtnRecord;
    /**
     * Opened once and kept across recordings; locked to this process except while the recorder
     * holds it.
     */
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mFile;
    /** Seconds. */
    private int mRecorderMaxTime = 300;
    private int mRotationRecord = 90;
    private OnRecorderFinishListener mOnRecorderFinishListener;
    private OnAllowRotationListener mOnAllowRotationListener;

    /**
     * Posted at start with the maximum time and removed in stopRecorder, so it can fire only for a
     * running recording.
     */
    private final Runnable mTimeUp = new Runnable() {
        @Override
        public void run() {
            finishRecording();
        }
    };

    public VideoRecorderView(Context context) {
        this(context, null);
    }

    public VideoRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(this);
        mBtnRecord = new TextView(context);
        mBtnRecord.setText("录制");
        mBtnRecord.setTextColor(Color.WHITE);
        mBtnRecord.setTextSize(18);
        mBtnRecord.setBackgroundColor(Color.RED);
        mBtnRecord.setPadding(48, 24, 48, 24);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = 64;
        addView(mBtnRecord, params);
        mBtnRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder field is the recording state: null means idle, so the tap starts;
                // otherwise it finishes.
                if (null == mMediaRecorder) {
                    startRecording();
                } else {
                    finishRecording();
                }
            }
        });
    }

    public void setRecorderMaxTime(int seconds) {
        mRecorderMaxTime = seconds;
    }

    /** Orientation hint (degrees) written into the next recording. */
    public void setRotationRecord(int rotation) {
        mRotationRecord = rotation;
    }

    public void setOnRecorderFinishListener(OnRecorderFinishListener listener) {
        mOnRecorderFinishListener = listener;
    }

    public void setOnAllowRotationListener(OnAllowRotationListener listener) {
        mOnAllowRotationListener = listener;
    }

    /**
     * Abandons a running recording and deletes its file; nothing is reported.
     */
    public void stopRecording() {
        if (null != mMediaRecorder) {
            stopRecorder();
            mFile.delete();
        }
    }

    private void startRecording() {
        try {
            openCamera();
            File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (null == dir) {
                dir = getContext().getFilesDir();
            }
            dir.mkdirs();
            mFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
            // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use
            // it; stopRecorder locks it again.
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            // MediaRecorder requires the sources before the output format, and the encoders, size,
            // bit rate and output file after it and before prepare; reordering throws
            // IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Camera.Size size = videoSize(mCamera.getParameters());
            if (null != size) {
                mMediaRecorder.setVideoSize(size.width, size.height);
            }
            // 2 * 1024 * 1024 = 2,097,152 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            mMediaRecorder.setOrientationHint(mRotationRecord);
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            Toast.makeText(getContext(), "无法录制视频", Toast.LENGTH_SHORT).show();
            return;
        }
        mBtnRecord.setText("停止");
        // Taken as seconds: 300 becomes 300000 ms; the long literal keeps the product from
        // overflowing int.
        postDelayed(mTimeUp, mRecorderMaxTime * 1000L);
        if (null != mOnAllowRotationListener) {
            mOnAllowRotationListener.onAllowRotation(false);
        }
    }

    private void finishRecording() {
        // Both the button and mTimeUp can call this; the guard makes a second call after a stop do
        // nothing.
        if (null == mMediaRecorder) {
            return;
        }
        // MediaRecorder.stop throws when no valid data was recorded, such as a stop right after
        // start, and then the file is discarded.
        if (!stopRecorder()) {
            mFile.delete();
            Toast.makeText(getContext(), "录制时间太短", Toast.LENGTH_SHORT).show();
            return;
        }
        if (null != mOnRecorderFinishListener) {
            mOnRecorderFinishListener.onRecorderFinish(mFile.getAbsolutePath(), mFile.length());
        }
    }

    /**
     * @return whether the recorder stopped cleanly (a file with data was written)
     */
    private boolean stopRecorder() {
        removeCallbacks(mTimeUp);
        boolean stopped = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
        }
        // Release runs even when stop failed, and clearing the field returns the view to idle.
        mMediaRecorder.release();
        mMediaRecorder = null;
        if (null != mCamera) {
            try {
                // Relocking gives the camera back to this process for the preview and the next
                // unlock.
                mCamera.lock();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        mBtnRecord.setText("录制");
        if (null != mOnAllowRotationListener) {
            mOnAllowRotationListener.onAllowRotation(true);
        }
        return stopped;
    }

    /** The supported size whose width is nearest to 640, or null when the camera lists none. */
    private static Camera.Size videoSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (null == sizes) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        Camera.Size best = null;
        if (null != sizes) {
            for (Camera.Size size : sizes) {
                // Strict less-than keeps the first of tied sizes; e.g. widths 1280, 720, 480 give
                // differences 640, 80, 160, so 720 wins.
                if (null == best || Math.abs(size.width - 640) < Math.abs(best.width - 640)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private void openCamera() throws Exception {
        // Both surfaceCreated and startRecording call this; a camera already open is kept with its
        // preview.
        if (null != mCamera) {
            return;
        }
        mCamera = Camera.open();
        // Camera.open returns null when the device has no back-facing camera.
        if (null == mCamera) {
            throw new IllegalStateException("no back camera");
        }
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        mCamera.startPreview();
    }

    private void releaseCamera() {
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            openCamera();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "无法打开摄像头", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recording is abandoned before the camera is released because the recorder is still
        // using it.
        stopRecording();
        releaseCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Repeats the surfaceDestroyed cleanup in case detaching comes first; both steps do
        // nothing once their fields are null.
        stopRecording();
        releaseCamera();
        super.onDetachedFromWindow();
    }
}
