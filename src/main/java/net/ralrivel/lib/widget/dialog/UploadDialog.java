/*
 * Shows upload progress in a dialog with no title. The constructor inflates the layout, sets the
 * tip once and starts at zero. Callers then push each new percentage through setData and attach
 * the cancel action with setCancelListener.
 */
package net.ralrivel.lib.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ralrivel.alioth.R;

/**
 * Upload progress: the tip, a bar with the percentage and a cancel button.
 */
public class UploadDialog extends Dialog {

    private final ProgressBar mProgressBar;
    private final TextView mTvPercent;
    private final TextView mTvCancel;

    public UploadDialog(Context context, String tip) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upload);
        ((TextView) findViewById(R.id.tv_upload_tip)).setText(tip);
        mProgressBar = findViewById(R.id.pb_upload);
        mTvPercent = findViewById(R.id.tv_upload_percent);
        mTvCancel = findViewById(R.id.tv_upload_cancel);
        // Shows 0% until the first setData call.
        setData(0);
    }

    /**
     * @param percent 0..100
     */
    public void setData(int percent) {
        mProgressBar.setProgress(percent);
        // The value is used as given: 42 sets progress 42 and the label "42%".
        mTvPercent.setText(percent + "%");
    }

    public void setCancelListener(View.OnClickListener listener) {
        mTvCancel.setOnClickListener(listener);
    }
}
