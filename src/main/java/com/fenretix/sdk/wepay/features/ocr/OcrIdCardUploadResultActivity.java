package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;

/**
 * Result page of the ID-card upload (AUTH_IDCARD_PIC) when nothing follows it: shows the server's
 * tips message. "Done" or back closes it with RESULT_OK; the upload page then ends the business.
 */
public class OcrIdCardUploadResultActivity extends WbxBizBaseAppCompatActivity implements ViewX.OnClickRestrictedListener {

    public static final int REQUEST_CODE = 0x1d;
    private static final String KEY_TIPS_MESSAGE = "TIPS_MESSAGE";

    private TextView mResultLabelTv;
    private Button mDoneBtn;

    /**
     * Started by the upload page with its own extras, so the page shows the same business.
     */
    public static void toHere(Activity activity, String tipsMessage) {
        activity.startActivityForResult(new Intent(activity, OcrIdCardUploadResultActivity.class)
                .putExtras(activity.getIntent())
                .putExtra(KEY_TIPS_MESSAGE, tipsMessage), REQUEST_CODE);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_upload_id_card_result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The upload page, not the business service, opened this page, so no evoke callback is set.
        getWbxBizActivityDelegate().allowNullCallback();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mResultLabelTv = findViewById(R.id.result_label_tv);
        mDoneBtn = findViewById(R.id.result_done_btn);
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mDoneBtn, true);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_ocr_id_card_upload);
        ObjectX.safeRun(getSupportActionBar(), actionBar -> actionBar.setDisplayHomeAsUpEnabled(false));
        String tips = getIntent().getStringExtra(KEY_TIPS_MESSAGE);
        mResultLabelTv.setText(TextUtils.isEmpty(tips) ? getString(R.string.wbx_sdk_id_card_upload_success_hint) : tips);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mDoneBtn);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, mDoneBtn);
    }

    @Override
    public void onClickRestricted(View v) {
        onDone();
    }

    @Override
    public void onBackPressed() {
        onDone();
    }

    private void onDone() {
        setResult(RESULT_OK);
        finish();
    }
}
