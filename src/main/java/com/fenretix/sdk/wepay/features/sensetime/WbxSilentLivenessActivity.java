/*
 * Full-screen silent-liveness screen that binds its layout views in onCreate and hands them to the
 * base class through the overridden getters. The note text and notice image fields start null and
 * are filled only after onCreate sets the layout, so those getters return null before then, while
 * the camera preview is looked up anew on each call instead of being cached. A back control ends
 * the screen with RESULT_CANCELED, and each face-status update recolors the note text before the
 * base class handles it.
 */
package com.fenretix.sdk.wepay.features.sensetime;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sensetime260.camera.SenseCameraPreview;
import com.fenretix.utils.extentions.ViewX;
import com.sensetime.senseid.sdk.liveness.silent.FaceOcclusion;

public class WbxSilentLivenessActivity extends BaseWbxSilentLivenessActivity {

    public ImageView mNoticeImage = null;
    public View mLoadingView = null;
    public TextView mNoteTextView = null;


    @Nullable
    @Override
    public TextView getNoteTextView() {
        return mNoteTextView;
    }

    @Nullable
    @Override
    public ImageView getNoticeImage() {
        return mNoticeImage;
    }

    @Nullable
    @Override
    public SenseCameraPreview getSenseCameraPreview() {
        return findViewById(R.id.camera_preview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbx_sdk_common_activity_liveness_silent);
        ViewX.setOnClickRestrictedListener(
                v -> {
                    setResult(RESULT_CANCELED);
                    finish();
                },
                findViewById(R.id.linkface_txt_back));
        mNoteTextView = findViewById(R.id.linkface_txt_note);
        mNoteTextView.setText(R.string.wbx_sdk_common_tracking_missed);
        mLoadingView = findViewById(R.id.pb_loading);
        mNoticeImage = findViewById(R.id.img_notice);

        mNoteTextView.setText(R.string.wbx_sdk_common_tracking_missed);
        mNoticeImage.setImageResource(R.drawable.wbx_sdk_common_ic_notice_silent);
    }

    @Override
    public void onSensetimeFaceStatusChanged(@SenseFaceQuality.SenseIDFaceQuality int faceQuality,
                                             @Nullable FaceOcclusion faceOcclusion, int secondTimeout, int code) {
        // The color is applied before delegating, so any text the base class writes into the note
        // during this update already shows in that color.
        mNoteTextView.setTextColor(Color.parseColor("#FF504D"));
        super.onSensetimeFaceStatusChanged(faceQuality, faceOcclusion, secondTimeout, code);
    }
}
