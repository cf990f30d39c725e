/*
 * Dialog that shows the face-payment result label and hint, with retry and cancel buttons. Views
 * are looked up in onCreate, the click listener is attached in onStart and removed in onStop.
 * Either button runs its callback with this dialog and then dismisses it. Outside touches and the
 * back key cannot close it.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.R;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;

/**
 * 人脸支付结果Dialog
 */
public class ScanFacePaymentResultDialog extends AlertDialog implements ViewX.OnClickRestrictedListener {

    private TextView mFaceResultCancelBtn;
    private TextView mFaceResultRetryBtn;
    private final Consumer<AlertDialog> onRetryCallback;
    private final Consumer<AlertDialog> onCancelCallback;
    private final String mLabel;
    private final String mHint;

    public ScanFacePaymentResultDialog(@NonNull Context context, String label, String hint, Consumer<AlertDialog> onRetryCallback, Consumer<AlertDialog> onCancelCallback) {
        super(context);
        this.onRetryCallback = onRetryCallback;
        this.onCancelCallback = onCancelCallback;
        mLabel = label;
        mHint = hint;
    }

    @Override
    public void onClickRestricted(View v) {
        // Buttons are matched by view identity, and the callback runs while the dialog is still
        // showing.
        if (mFaceResultRetryBtn == v) {
            ObjectX.safeRun(onRetryCallback, consumer -> consumer.accept(this));
        } else if (mFaceResultCancelBtn == v) {
            ObjectX.safeRun(onCancelCallback, consumer -> consumer.accept(this));
        }
        // Dismisses after a click on either button, even when that button's callback is null.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbx_sdk_dialog_face_result);
        ((TextView) findViewById(R.id.dialog_face_result_msg)).setText(mLabel);
        ((TextView) findViewById(R.id.dialog_face_result_msg2)).setText(mHint);
        // onCreate runs before onStart, so both buttons exist by the time the listener is
        // attached.
        mFaceResultRetryBtn = (TextView) findViewById(R.id.dialog_face_result_retry);
        mFaceResultCancelBtn = (TextView) findViewById(R.id.dialog_face_result_cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        setCanceledOnTouchOutside(false);
        // Together with the line above, this leaves the two buttons as the only way to close the
        // dialog.
        setCancelable(false);
        ViewX.setOnClickRestrictedListener(this, mFaceResultRetryBtn, mFaceResultCancelBtn);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener while the dialog is stopped; onStart attaches it again.
        ViewX.setOnClickRestrictedListener(null, mFaceResultRetryBtn, mFaceResultCancelBtn);
    }

}
