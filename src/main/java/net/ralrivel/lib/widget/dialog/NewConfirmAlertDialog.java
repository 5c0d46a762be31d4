/*
 * Builds a title-less dialog from a layout, filling its message and button labels at construction;
 * the buttons can be recolored, and showDialog sets both click listeners and shows it.
 */
package net.ralrivel.lib.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.ralrivel.alioth.R;

/**
 * 确认对话框：提示语，确认与取消两个按钮
 */
public class NewConfirmAlertDialog extends Dialog {
    private TextView mConfirm;
    private TextView mCancel;

    public NewConfirmAlertDialog(Context context, String message, String confirm, String cancel) {
        super(context);
        // Must come before setContentView, which otherwise throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_new_confirm);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        mConfirm = findViewById(R.id.dialog_confirm_btn);
        mConfirm.setText(confirm);
        mCancel = findViewById(R.id.dialog_cancel_btn);
        mCancel.setText(cancel);
    }

    public void setConfirmButtonTextColor(int colorRes) {
        // Takes a color resource id, not a color value; getColor resolves it.
        mConfirm.setTextColor(getContext().getResources().getColor(colorRes));
    }

    public void setCancelButtonTextColor(int colorRes) {
        mCancel.setTextColor(getContext().getResources().getColor(colorRes));
    }

    public void showDialog(View.OnClickListener confirm, View.OnClickListener cancel) {
        // Clicks do not close the dialog by themselves, so a listener must dismiss it.
        mConfirm.setOnClickListener(confirm);
        mCancel.setOnClickListener(cancel);
        show();
    }
}
