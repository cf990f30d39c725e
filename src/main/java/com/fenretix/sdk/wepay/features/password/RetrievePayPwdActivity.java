/*
 * ID-number step of payment-password recovery. A text watcher forwards each edit to the presenter
 * and refreshes the submit button, and a submit click asks the presenter to run the authentication
 * request. Both listeners are attached in onResume and removed in onPause. A back press removes
 * queue entries by this screen's evoke code and then advances the controller instead of stepping
 * back.
 */
package com.fenretix.sdk.wepay.features.password;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.function.TextWatcherAdapter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.ClearEditTextView;
import com.fenretix.sdk.wepay.widget.FormatNumberByIdentificationNumber;
import com.fenretix.utils.extentions.ViewX;

@ScanField
@InjectPresenter(RetrievePayPwdPresenter.class)
public class RetrievePayPwdActivity extends WbxBizBaseAppCompatActivity implements AbstractWbxMixinDelegateViewApi, ViewX.OnClickRestrictedListener {

    private ClearEditTextView mIdentificationNumberEdit;

    private Button mSubmitBtn;

    @InjectPresenterFiled
    private RetrievePayPwdPresenterApi mRetrievePayPwdPresenterApi;

    /**
     * Runs after every edit. The button state is recomputed from the raw text, while the presenter
     * receives the Editable and keeps its own space-free copy.
     */
    private final TextWatcherAdapter mIdentificationNumberEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            refreshSubmitButton(RetrievePayPwdActivity.this);
            getPresenter(RetrievePayPwdActivity.this).setIdentificationNumber(s);
        }
    };

    /**
     * The anonymous watcher calls this static accessor on each edit, so it reads the injected
     * presenter field when text changes, not when the watcher is built.
     */
    public static RetrievePayPwdPresenterApi getPresenter(RetrievePayPwdActivity activity) {
        return activity.mRetrievePayPwdPresenterApi;
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_find_password;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getWbxController().removeLeftLinkedQueueWithBusiness(getWbxBundle().getEvokeCode()).nextBusiness();
    }

    @Override
    public void onClickRestricted(View boundView) {
        // Clicks are dropped, and no request is sent, while the support bar does not allow
        // business access.
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }
        // An empty ID number is rejected by the presenter with a toast, not here.
        mRetrievePayPwdPresenterApi.onHttpAuthID();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mIdentificationNumberEdit = (ClearEditTextView) findViewById(R.id.webox_edit_find_password);
        mSubmitBtn = (Button) findViewById(R.id.webox_btn_verify);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        // 标题
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_retrieve_payment_password);
        // 输入框证件号格式过滤器
        mIdentificationNumberEdit.setFilters(new InputFilter[]{new FormatNumberByIdentificationNumber(mIdentificationNumberEdit)});
        // 校验提交按钮状态
        checkSubmitBtnEnableState();
    }

    /**
     * Removing the click and text listeners here, and adding them back in onResume, keeps edits
     * and clicks from reaching the presenter while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 解绑点击监听
        ViewX.setOnClickRestrictedListener(null, mSubmitBtn);
        // 解绑文本监听器
        mIdentificationNumberEdit.removeTextChangedListener(mIdentificationNumberEditWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 绑定点击监听
        ViewX.setOnClickRestrictedListener(this, mSubmitBtn);
        // 绑定文本监听器
        mIdentificationNumberEdit.addTextChangedListener(mIdentificationNumberEditWatcher);
    }

    /**
     * 检查提交按钮的是否可用
     */
    private void checkSubmitBtnEnableState() {
        // The check uses the raw field text, so a field holding only spaces counts as filled. The
        // presenter strips those spaces, then rejects the empty result with a toast.
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, !TextUtils.isEmpty(mIdentificationNumberEdit.getText()));
    }

    /**
     * 刷新提交按钮的状态
     */
    public static void refreshSubmitButton(RetrievePayPwdActivity activity) {
        // Static entry point the watcher uses to reach the private check.
        activity.checkSubmitBtnEnableState();
    }
}
