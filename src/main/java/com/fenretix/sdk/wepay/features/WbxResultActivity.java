package com.fenretix.sdk.wepay.features;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;

/**
 * Result page (ACCESS_EVOKE_RESULT) at the end of a business chain: shows the evoke's result label.
 * "Done" (or back) goes on to the next business, which re-runs the screen the chain started from;
 * when that screen is gone or nothing follows, the business ends with SUCCESS.
 */
public class WbxResultActivity extends WbxBizBaseAppCompatActivity implements ViewX.OnClickRestrictedListener {

    private TextView mResultLabelTv;
    private Button mDoneBtn;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_result;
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
        getWbxSupportBar().getLabelTextView().setText(getWbxBundle().getEvokeCode().getLabel());
        ObjectX.safeRun(getSupportActionBar(), actionBar -> actionBar.setDisplayHomeAsUpEnabled(false));
        String label = getWbxBundle().getEvoke().getCashCounterResultLabel();
        mResultLabelTv.setText(TextUtils.isEmpty(label) ? getString(R.string.wbx_sdk_result_success_hint) : label);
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
        // Back to the screen the chain started from when it is still open (it refreshes when its
        // node runs again); a chain whose starting screen has closed (e.g. the first pay password)
        // ends here.
        EvokeCode origin = getWbxBundle().getOriginEvokeCode();
        boolean originOpen = origin != null
                && !WbxContext.getInstance().findActivityList(origin.getClasses()).isEmpty();
        if (originOpen && getWbxController().hasNextBusiness()) {
            getWbxController().nextBusiness();
        } else {
            getWbxBizActivityDelegate().onCallback(Status.SUCCESS, "");
            getWbxController().disposeBusinessController();
        }
        finish();
    }
}
