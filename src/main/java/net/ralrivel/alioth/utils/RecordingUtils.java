package net.ralrivel.alioth.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.io.File;

import net.ralrivel.lib.utils.StringUtil;

/**
 * Records the microphone to an AAC file (.m4a) in the app's music folder. The last file stays
 * available through getFilePath until resolveError deletes it.
 */
public class RecordingUtils {

    /** Sent to the recordingStart handler when the microphone cannot be used. */
    public static final int MSG_NO_MICROPHONE = 22;

    private final Activity mActivity;
    private MediaRecorder mRecorder;
    private String mFilePath;

    public RecordingUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starts a new recording, ending one still running. When the microphone is refused or fails,
     * the handler gets MSG_NO_MICROPHONE.
     */
    public void recordingStart(Handler handler) {
        releaseRecorder();
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            handler.sendEmptyMessage(MSG_NO_MICROPHONE);
            return;
        }
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (null == dir) {
            dir = mActivity.getFilesDir();
        }
        dir.mkdirs();
        mFilePath = new File(dir, StringUtil.getUUID() + ".m4a").getAbsolutePath();
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_NO_MICROPHONE);
        }
    }

    /**
     * Ends the recording and keeps its file; throws when no recording is running.
     */
    public void resolveStopRecord() {
        try {
            mRecorder.stop();
        } finally {
            releaseRecorder();
        }
    }

    /**
     * Ends any recording and deletes its file.
     */
    public void resolveError() {
        releaseRecorder();
        if (null != mFilePath) {
            new File(mFilePath).delete();
            mFilePath = null;
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    private void releaseRecorder() {
        if (null != mRecorder) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                // Not started or already stopped.
            }
            mRecorder.release();
            mRecorder = null;
        }
    }
}
