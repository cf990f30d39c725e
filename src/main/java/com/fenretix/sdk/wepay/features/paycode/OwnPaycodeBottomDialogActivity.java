/*
 * Shows two buttons as a bottom sheet, reports the choice as the activity result, then finishes.
 * Clicks come through ViewX's restricted listener, which is registered on both buttons in onResume
 * and cleared in onPause. On each start the window becomes a full-width strip at the bottom.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.platform.app.WbxBaseActivity;
import com.fenretix.utils.extentions.ViewX;

/**
 * The "more" bottom sheet of the own pay code page. Pausing the pay code returns RESULT_OK, and the
 * caller then asks to confirm the close; cancel, back or a tap outside return RESULT_CANCELED.
 */
public class OwnPaycodeBottomDialogActivity extends WbxBaseActivity implements ViewX.OnClickRestrictedListener {

    private Button mPausePaycodeBtn;
    private Button mCancelBtn;

    /**
     * Starts the sheet for a result; the caller reads RESULT_OK or RESULT_CANCELED for requestCode
     * in onActivityResult.
     */
    public static void toHere(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, OwnPaycodeBottomDialogActivity.class), requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the slide-down exit replaces the default close transition;
        // 0 gives the activity underneath no enter animation.
        overridePendingTransition(0, R.anim.wbx_sdk_bottom_exit_anim);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_own_paycode_bottom;
    }

    @Override
    public void onClickRestricted(View v) {
        // Compared by identity, so any view other than the pause button, including cancel, yields
        // RESULT_CANCELED.
        if (mPausePaycodeBtn == v) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied at creation so the sheet slides up from the bottom; 0 leaves the activity
        // underneath without an exit animation.
        overridePendingTransition(R.anim.wbx_sdk_bottom_enter_anim, 0);
        super.onCreate(savedInstanceState);
        // The layout must be set before onInitView, or its findViewById calls would return null
        // buttons.
        setContentView(getLayoutResourcesId());
        onInitView();
        onInitViewData(savedInstanceState);
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mPausePaycodeBtn = findViewById(R.id.pause_paycode_btn);
        mCancelBtn = findViewById(R.id.cancel);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, mPausePaycodeBtn, mCancelBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mPausePaycodeBtn, mCancelBtn);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so the window fills the width, wraps its content height and sits at
        // the bottom edge.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }
}
