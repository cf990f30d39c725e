/*
 * Dialog-style variant of the silent-liveness screen: it centers its window, binds only the note
 * text and has no notice image, so getNoticeImage always returns null. Results go back to the
 * caller as an Intent whose CAUSE extra holds a message looked up through
 * SensetimeUtils.resultCodeToStringRes. A failed permission check returns code 2, and the back
 * control returns RESULT_CANCELED. On each resume it checks the activity returned by
 * peekSecondActivity, and if that is a CheckoutCounterActivity it sets the slientRL view's
 * background to the transparent color.
 */
package com.fenretix.sdk.wepay.features.sensetime;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.payment.CheckoutCounterActivity;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sensetime260.camera.SenseCameraPreview;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;

public class WbxSilentLivenessDialog extends BaseWbxSilentLivenessActivity {

    public TextView mNoteTextView = null;

    @Nullable
    @Override
    public TextView getNoteTextView() {
        return mNoteTextView;
    }

    @Nullable
    @Override
    public ImageView getNoticeImage() {
        return null;
    }

    @Nullable
    @Override
    public SenseCameraPreview getSenseCameraPreview() {
        return findViewById(R.id.camera_preview);
    }

    @Override
    public void onCheckPermissionFailure() {
        // The same code 2 is both the result code and the key for the message lookup, so the
        // caller's resultCode and the CAUSE text describe the same outcome.
        setResult(2,
                new Intent().putExtra("CAUSE",
                        getString(SensetimeUtils.resultCodeToStringRes(2))));
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbx_sdk_common_activity_liveness_silent_dialog2);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        mNoteTextView = findViewById(R.id.linkface_txt_note);
        mNoteTextView.setText(R.string.wbx_sdk_common_tracking_missed);

        mNoteTextView.setText(R.string.wbx_sdk_common_tracking_missed);

        ViewX.setOnClickRestrictedListener(
                v -> {
                    // Back returns RESULT_CANCELED with the cause for code 0, which maps to no
                    // message.
                    int causeRes = SensetimeUtils.resultCodeToStringRes(0);
                    setResult(RESULT_CANCELED,
                            new Intent().putExtra("CAUSE",
                                    causeRes != 0 ? getString(causeRes) : null));
                    finish();
                },
                findViewById(R.id.linkface_txt_back));
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not just the first, so the background is checked again each
        // time the dialog returns to the foreground; when the check fails, the layout's own
        // background stays.
        ObjectX.safeRun(WbxContext.getInstance().peekSecondActivity(), it -> {
            if (it instanceof CheckoutCounterActivity) {
                findViewById(R.id.slientRL).setBackgroundColor(ContextCompat.getColor(this, R.color.wbx_sdk_transparent));
            }
        });
    }

}
