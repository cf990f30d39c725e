/*
 * Drives a real-name authentication screen where the user types an ID number and an SMS code and
 * then submits them. Text watchers push each edit into the injected authentication presenter, and
 * the fetch and submit buttons trigger its HTTP calls. The presenter answers through
 * AuthenticationApi to show error borders on the fields, refresh the countdown on the fetch button
 * and open a success dialog. A separate cooldown presenter holds the SMS timer state, which
 * onInitViewData and onNewIntent reset or resume depending on the evoke's cert status. Watchers
 * and click listeners are attached in onResume and removed in onPause.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenter;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenterApi;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.bo.CertStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.UserBO;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.function.TextWatcherAdapter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.ClearEditTextView;
import com.fenretix.sdk.wepay.widget.FormatNumberByIdentificationNumber;
import com.fenretix.utils.effects.EffectUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;

import java.util.Locale;

/**
 * 实名认证界面
 */
@SuppressWarnings({"rawtypes", "unchecked", "SpellCheckingInspection"})
@ScanField
@InjectPresenter({AuthenticationPresenter.class, SmsAuthCodeCoolTimePresenter.class})
public class AuthenticationActivity extends WbxBizBaseAppCompatActivity implements AuthenticationApi, ViewX.OnClickRestrictedListener {

    //  身份证号码编辑框
    private ClearEditTextView mIdentificationNumberEdit;
    //  短信验证码编辑框
    private ClearEditTextView mSmsVerificationCodeEdit;
    //  展示手机号码
    private TextView mMobilePhoneNumberTv;
    //  获取验证码
    private Button mFetchSmsCodeBtn;
    //  提交按钮
    private Button mSubmitBtn;
    // Filled by the presenter injection declared on the class; onInitViewData, the click handler
    // and both watchers dereference it, so it must be set before they run.
    @InjectPresenterFiled
    private AuthenticationPresenterApi mAuthenticationPresenterApi;
    @InjectPresenterFiled
    private SmsAuthCodeCoolTimePresenterApi mSmsAuthCodeCoolTimePresenterApi;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_authentication;
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mIdentificationNumberEdit = (ClearEditTextView) findViewById(R.id.webox_edit_authentication_num);
        mSmsVerificationCodeEdit = (ClearEditTextView) findViewById(R.id.webox_edit_authentication_msgCode);
        mMobilePhoneNumberTv = (TextView) findViewById(R.id.mobile);
        mFetchSmsCodeBtn = (Button) findViewById(R.id.webox_btn_authentication_send);
        mSubmitBtn = (Button) findViewById(R.id.webox_btn_authentication_install);
        // The submit button starts decorated as enabled, and nothing in this class changes that
        // later.
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, true);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_page_label_for_authentication);
        //  身份证号码
        mIdentificationNumberEdit.setFilters(new InputFilter[]{new FormatNumberByIdentificationNumber(mIdentificationNumberEdit)});
        mFetchSmsCodeBtn.setText(R.string.wbx_sdk_fetch_sms_code);
        EvokeBO evokeBO = getWbxBundle().getEvoke();
        UserBO userBO = evokeBO.getPlusBO().getUserBO();
        //  展示手机号码设置内容
        mMobilePhoneNumberTv.setText(getString(R.string.wbx_sdk_accept_sms_code) +
                ":" +
                userBO.getMobileDesc());
        // The hint is built from four parts: the enter hint, the user's real name, the "of" hint
        // and the ID-number hint.
        mIdentificationNumberEdit.setHint(getString(R.string.wbx_sdk_enter_hint) +
                userBO.getRealName() +
                getString(R.string.wbx_sdk_of_hint) +
                getString(R.string.wbx_sdk_id_number_hint));
        // For a fresh install, any running cooldown is discarded so that a new countdown starts
        // below. For other statuses, the method returns early unless a previous cooldown is still
        // running, which leaves the button showing the initial fetch text.
        if (evokeBO.getCertStatus() == CertStatus.INSTALL) {
            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
        } else {
            if (!mSmsAuthCodeCoolTimePresenterApi.isCooling()) {
                return;
            }
        }
        mAuthenticationPresenterApi.startSmsCodeCoolTimer();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the same branching as onInitViewData, except that the install case also clears any
        // SMS code already typed into the field.
        if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.INSTALL) {
            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
            mAuthenticationPresenterApi.startSmsCodeCoolTimer();
            ObjectX.safeRun(mSmsVerificationCodeEdit.getText(), Editable::clear);
        } else {
            if (mSmsAuthCodeCoolTimePresenterApi.isCooling()) {
                mAuthenticationPresenterApi.startSmsCodeCoolTimer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal here pairs with the additions in onResume; without it, each resume would add
        // another watcher and every edit would reach the presenter more than once.
        mIdentificationNumberEdit.removeTextChangedListener(mIdentificationNumberEditWatcher);
        mSmsVerificationCodeEdit.removeTextChangedListener(mSmsVerificationCodeEditWatcher);
        ViewX.setOnClickRestrictedListener(null, mFetchSmsCodeBtn, mSubmitBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIdentificationNumberEdit.addTextChangedListener(mIdentificationNumberEditWatcher);
        mSmsVerificationCodeEdit.addTextChangedListener(mSmsVerificationCodeEditWatcher);
        ViewX.setOnClickRestrictedListener(this, mFetchSmsCodeBtn, mSubmitBtn);
    }

    @Override
    public void onClickRestricted(View v) {
        // Clicks are dropped entirely while the support bar disallows business access.
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }
        if (v == mFetchSmsCodeBtn) {
            // The countdown starts before the SMS request is sent, not after it returns.
            mAuthenticationPresenterApi.startSmsCodeCoolTimer();
            mAuthenticationPresenterApi.onHttpFetchSmsCode();
        } else if (v == mSubmitBtn) {
            mAuthenticationPresenterApi.onHttpInstallCert();
        }

    }

    @Override
    public void onBackPressed() {
        // When this screen is the authentication item itself, backing out reports FAIL with a
        // cancel hint and tears down the controller; otherwise it returns to the previous business
        // step.
        super.onBackPressed();
        if (getWbxBundle().isAuthItem()) {
            getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_authentication_hint));
            getWbxController().disposeBusinessController();
        } else {
            getWbxController().prevBusiness();
        }
    }

    @Override
    public void onRefreshSmsCodeCoolTime(boolean isCoolOver, int coolSecond) {
        // Posted through the UI handler so that the button can be updated safely from a timer
        // callback. For example, (false, 42) disables the button and shows "42s", while (false,
        // -1) or (true, any value) enables it with the resend text.
        AndroidX.runOnUiThread(getUIHandler(), () -> {
            mFetchSmsCodeBtn.setEnabled(isCoolOver || coolSecond < 0);
            if (isCoolOver || coolSecond < 0) {
                mFetchSmsCodeBtn.setText(R.string.wbx_sdk_send_kaptcha_again);
            } else {
                mFetchSmsCodeBtn.setText(String.format(Locale.CHINA, "%ds", coolSecond));
            }
        });
    }

    @Override
    public void onInstallCertSuccessfulDialog() {
        // Skipped while the activity is finishing, so no dialog is attached to a closing window.
        if (!isFinishing()) {
            Alert2ChooseDialog alert2ChooseDialog = new Alert2ChooseDialog();
            alert2ChooseDialog.showMessage(this, getString(R.string.wbx_sdk_biz_cert_installed_successfully_hint), "", getString(R.string.wbx_sdk_sure));
            alert2ChooseDialog.setOnConfirmClickListener(dialog -> {
                // After a successful install, the flow moves to the next business step and
                // disposes the controller. After an update, it steps back with prevBusiness(false)
                // and closes this screen. Any other status makes the confirm button do nothing
                // here.
                if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.INSTALL) {
                    getWbxController().nextBusiness();
                    getWbxController().disposeBusinessController();
                } else if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.UPDATE) {
                    getWbxController().prevBusiness(false);
                    finish();
                }
            });
        }
    }

    @Override
    public void onStartIdNumberEditBorderErrorTipEffect() {
        EffectUtils.startBorderErrorTip(mIdentificationNumberEdit);
    }

    @Override
    public void onStartSmsCaptchaEditBorderErrorTipEffect() {
        EffectUtils.startBorderErrorTip(mSmsVerificationCodeEdit);
    }

    // Passes the live Editable on every change, so the presenter always holds the field's current
    // text.
    private final TextWatcherAdapter mIdentificationNumberEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            mAuthenticationPresenterApi.setIdentificationNumber(s);
        }
    };
    private final TextWatcherAdapter mSmsVerificationCodeEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            mAuthenticationPresenterApi.setSmsCaptchaCode(s);
        }
    };
}
