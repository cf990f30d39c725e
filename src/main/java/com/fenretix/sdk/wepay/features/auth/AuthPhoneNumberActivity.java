/*
 * Runs the screen where a user confirms a bank card's phone number with an SMS code and, when the
 * current card requires its CVV, also enters the card's expiry date and security code. Injected
 * presenters do the network and timer work: each input field's watcher pushes its text to the
 * phone-number presenter and re-checks the submit button, and clicks are routed to new-card or
 * already-bound-card requests. The evoke data from the bundle drives every decision: the
 * check-password type, the bind-card status and the CVV flag. Views are looked up in onInitView
 * and filled in onInitViewData. Text watchers and click listeners are attached in onResume and
 * detached in onPause, so input is only handled while the screen is in the foreground.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenter;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenterApi;
import com.fenretix.sdk.wepay.kernel.biz.bo.BindCardStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.function.TextWatcherAdapter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.ClearEditTextView;
import com.fenretix.sdk.wepay.widget.FormatDateByCreditCard;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;

import java.util.Locale;

@ScanField
@InjectPresenter({AuthPhoneNumberPresenter.class, SmsAuthCodeCoolTimePresenter.class})
public class AuthPhoneNumberActivity
        extends WbxBizBaseAppCompatActivity
        implements AuthPhoneNumberApi, ViewX.OnClickRestrictedListener {

    // The button check runs before the text is handed on, so the button state reflects the field
    // even if the presenter call fails.
    private final TextWatcherAdapter mSmsCodeEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitBtnEnableState();

            getAuthPhoneNumberPresenterApi(AuthPhoneNumberActivity.this).setSmsCode(s);
        }
    };

    // Same flow as the SMS watcher, for the expiry field. That field's text is already shaped by
    // the date filter set in onInitViewData.
    private final TextWatcherAdapter mCreditCardEffectiveDateEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitBtnEnableState();

            getAuthPhoneNumberPresenterApi(AuthPhoneNumberActivity.this).setCreditCardEffectiveDate(s);
        }
    };
    // Mirrors the other watchers. The security-code text counts toward the button only when the
    // card needs its CVV.
    private final TextWatcherAdapter mCreditCardSecurityCodeEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitBtnEnableState();

            getAuthPhoneNumberPresenterApi(AuthPhoneNumberActivity.this).setCreditCardSecurityCode(s);
        }
    };

    @InjectPresenterFiled
    private AuthPhoneNumberPresenterApi mAuthPhoneNumberPresenterApi;

    // Static so the anonymous watchers can reach the injected presenter through the outer
    // instance. The result is the field as injected, read at call time.
    public static AuthPhoneNumberPresenterApi getAuthPhoneNumberPresenterApi(AuthPhoneNumberActivity activity) {
        return activity.mAuthPhoneNumberPresenterApi;
    }

    /**
     * 绑定手机号
     */
    private TextView mMobileTv;

    /**
     * 绑定信用卡
     */

    private TextView mCreditCardTv;

    /**
     * 输入短信
     */
    private ClearEditTextView mSmsCodeEdit;
    /**
     * 获取短信验证码
     */
    private Button mFetchSmsCodeBtn;

    /**
     * 提交按钮
     */
    private Button mSubmitBtn;

    /**
     * 信用卡信息
     */
    private ClearEditTextView mCreditCardEffectiveDateEdit;
    // Shown together with the expiry field only when isBindCardCvv is true; otherwise both are
    // gone.
    private ClearEditTextView mCreditCardSecurityCodeEdit;

    /**
     * "有效期"定制样式
     */
    private RelativeLayout mCreditCardEffectiveDateRl;
    /**
     * "安全码"定制样式
     */
    private RelativeLayout mCreditCardSecurityCodeRl;

    /**
     * “信用卡”对话提示
     */
    private ImageView mCreditCardEffectiveDateTipBtn;
    // Each of these icons opens showTipDialog with its own title, text and image.
    private ImageView mCreditCardSecurityCodeTipBtn;

    // Shared cool-down state: onInitViewData reads isCooling to pick up a running countdown, and
    // calls disposeTimer before a fresh one starts.
    @InjectPresenterFiled
    private SmsAuthCodeCoolTimePresenterApi mSmsAuthCodeCoolTimePresenterApi;

    /**
     * 实时校验下一步按钮的可用状态
     */
    @Override
    public void checkSubmitBtnEnableState() {
        // Begins as true and is ANDed with each required field, so any single empty field disables
        // the button.
        boolean enable = true;

        EvokeBO evoke = getWbxBundle().getEvoke();

        // When this flag is false, the expiry and security-code fields are ignored even if they
        // hold text.
        boolean isShowIdentityCardEtAndTips = evoke.getPlusBO().getCurrentPaymentBO().isBindCardCvv();

        enable = enable && !TextUtils.isEmpty(mSmsCodeEdit.getText());
        if (isShowIdentityCardEtAndTips) {
            enable = enable
                    && !TextUtils.isEmpty(mCreditCardEffectiveDateEdit.getText())
                    && !TextUtils.isEmpty(mCreditCardSecurityCodeEdit.getText());
        }

        // For example, with CVV required, an SMS code entered and an empty security code, enable
        // ends false and the button gets its disabled styling.
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, enable);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_authentication_phone;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default back handling so the controller steps back to the previous
        // business step.
        getWbxController().prevBusiness();
    }

    @Override
    public void onClickRestricted(View v) {
        // Clicks are ignored entirely while the support bar disallows business access.
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }

        if (v == mFetchSmsCodeBtn) {
            EvokeBO evoke = getWbxBundle().getEvoke();
            BindCardStatus mBindCardStatus = evoke.getPlusBO().getCurrentPaymentBO().getBindCardStatus();
            CheckPasswordType mCheckPasswordType = evoke.getCheckPwdType();

            // && binds tighter than ||, so this reads: BIND_BANK_CARD with any status, or
            // FORGET_PAYMENT_PASSWORD only when the card is UNBIND.
            if (mCheckPasswordType == CheckPasswordType.BIND_BANK_CARD ||
                    mCheckPasswordType == CheckPasswordType.FORGET_PAYMENT_PASSWORD
                            && mBindCardStatus == BindCardStatus.UNBIND) {
                mAuthPhoneNumberPresenterApi.onHttpFetchSmsCodeForNewBankCardBind();

            } else {
                // Reached for FORGET_PAYMENT_PASSWORD with a card that is not UNBIND, and for
                // every other check type.
                mAuthPhoneNumberPresenterApi.onHttpFetchSmsCodeForAlreadyBoundBankCard();

            }

        } else if (v == mSubmitBtn) {
            EvokeBO evoke = getWbxBundle().getEvoke();

            CheckPasswordType mCheckPasswordType = evoke.getCheckPwdType();
            BindCardStatus mBindCardStatus = evoke.getPlusBO().getCurrentPaymentBO().getBindCardStatus();
            // Uses the same grouping as the SMS request, so fetching and submitting always go down
            // the same new-card or bound-card path.
            if (mCheckPasswordType == CheckPasswordType.BIND_BANK_CARD
                    || mCheckPasswordType == CheckPasswordType.FORGET_PAYMENT_PASSWORD
                    && mBindCardStatus == BindCardStatus.UNBIND) {
                mAuthPhoneNumberPresenterApi.onHttpSubmitNewBankCardBind();

            } else if (mCheckPasswordType == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
                mAuthPhoneNumberPresenterApi.onHttpSubmitAlreadyBoundBankCard();

            } else {
                // Any other check type is refused with a toast that includes that type's
                // description.
                AndroidX.showToast(this, String.format(Locale.CHINA, "身份认证不支持%s", mCheckPasswordType.getDesc()), Toast.LENGTH_LONG);

            }

        } else if (v == mCreditCardEffectiveDateTipBtn
                || v == mCreditCardSecurityCodeTipBtn) {
            String title;
            String tip;
            @DrawableRes int resId;
            // Only the two tip icons reach this block, so else means the security-code icon.
            if (v == mCreditCardEffectiveDateTipBtn) {
                title = getString(R.string.wbx_sdk_validity_statement);
                tip = getString(R.string.wbx_sdk_validity_statement_tip);
                resId = R.drawable.wbx_sdk_bg_dialog_period_of_validity_tip;

            } else {
                title = getString(R.string.wbx_sdk_safety_code_description);
                tip = getString(R.string.wbx_sdk_safety_code_description_tip);
                resId = R.drawable.wbx_sdk_bg_dialog_security_code_tip;
            }
            showTipDialog(title, tip, resId);

        }

    }

    /**
     * 需要强制对Widget类对象进行操作的，则在"onInitView"方法中完成。
     */
    @Override
    public void onInitView() {
        // Super runs first so base-class views exist before this screen's own lookups.
        super.onInitView();

        // Every widget must be found here, because onInitViewData and onResume dereference them
        // without null checks.
        mMobileTv = (TextView) findViewById(R.id.mobile);
        mCreditCardTv = (TextView) findViewById(R.id.tv_credit_card);

        mCreditCardEffectiveDateRl = (RelativeLayout) findViewById(R.id.layout_period_of_validity);
        mCreditCardSecurityCodeRl = (RelativeLayout) findViewById(R.id.layout_security_code);

        mSmsCodeEdit = (ClearEditTextView) findViewById(R.id.webox_edit_authentication_msg);
        mCreditCardEffectiveDateEdit = (ClearEditTextView) findViewById(R.id.webox_edit_authentication_period_of_validity);
        mCreditCardSecurityCodeEdit = (ClearEditTextView) findViewById(R.id.webox_edit_authentication_security_code);

        mFetchSmsCodeBtn = (Button) findViewById(R.id.fetchSmsCode);
        mSubmitBtn = (Button) findViewById(R.id.webox_btn_authentication_next);

        mCreditCardEffectiveDateTipBtn = (ImageView) findViewById(R.id.ic_period_of_validity_tip);
        mCreditCardSecurityCodeTipBtn = (ImageView) findViewById(R.id.ic_security_code_tip);
    }

    /**
     * UI初始化数据
     */
    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);

        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_verify_phone_number);

        EvokeBO evoke = getWbxBundle().getEvoke();
        String bindCardPhoneNumber = evoke.getPlusBO().getCurrentPaymentBO().getBindCardPhone();

        // Masks all but the first three and last four characters; 13812345678 becomes 138****5678.
        // With five characters, such as 12345, the two parts overlap, giving 123****2345. Numbers
        // of four characters or fewer leave the label untouched.
        if (!TextUtils.isEmpty(bindCardPhoneNumber) && bindCardPhoneNumber.length() > 4) {
            mMobileTv.setText(new StringBuilder().append(getString(R.string.wbx_sdk_accept_sms_code))
                    .append(":")
                    .append(bindCardPhoneNumber.substring(0, 3))
                    .append("****")
                    .append(bindCardPhoneNumber.substring(bindCardPhoneNumber.length() - 4)));
        }

        CheckPasswordType mCheckPasswordType = evoke.getCheckPwdType();
        BindCardStatus bindCardStatus = evoke.getPlusBO().getCurrentPaymentBO().getBindCardStatus();

        boolean isPaymentPlan = false;
        // Same condition as the click routing: a new-card flow.
        if (mCheckPasswordType == CheckPasswordType.BIND_BANK_CARD
                || mCheckPasswordType == CheckPasswordType.FORGET_PAYMENT_PASSWORD
                && bindCardStatus == BindCardStatus.UNBIND) {
            isPaymentPlan = true;

        }

        if (isPaymentPlan) {
            // Any running countdown is cleared first, so the fresh timer is the only one feeding
            // onRefreshSmsCodeCoolTime.
            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();

            AuthPhoneNumberPresenterApi mAuthPhoneNumberPresenterApi = getAuthPhoneNumberPresenterApi(this);
            mAuthPhoneNumberPresenterApi.startSmsCodeCoolTimer();

        } else {
            // For bound-card flows, the timer is restarted only if a cool-down is already in
            // progress, so its remaining time keeps showing here; otherwise the button stays in
            // its initial state.
            boolean isAlreadyCooling = mSmsAuthCodeCoolTimePresenterApi.isCooling();
            if (isAlreadyCooling) {
                AuthPhoneNumberPresenterApi mAuthPhoneNumberPresenterApi = getAuthPhoneNumberPresenterApi(this);
                mAuthPhoneNumberPresenterApi.startSmsCodeCoolTimer();

            }

        }

        // 安全密码和有效期的显示更新
        boolean isBindCardCvv = evoke.getPlusBO().getCurrentPaymentBO().isBindCardCvv();

        if (isBindCardCvv) {
            ViewX.visible(mCreditCardTv,
                    mCreditCardEffectiveDateRl,
                    mCreditCardSecurityCodeRl);

            // setFilters replaces any filters already on the field, so the date formatter becomes
            // its only input filter.
            FormatDateByCreditCard formatDateByCreditCard = new FormatDateByCreditCard(mCreditCardEffectiveDateEdit);
            mCreditCardEffectiveDateEdit.setFilters(new InputFilter[]{formatDateByCreditCard});

        } else {
            // gone also removes the fields' space from the layout, not just their visibility.
            ViewX.gone(mCreditCardTv,
                    mCreditCardEffectiveDateRl,
                    mCreditCardSecurityCodeRl);

        }

        // Sets the initial button state, since the watchers are not attached until onResume.
        checkSubmitBtnEnableState();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching here pairs with onResume, so watchers never stack up across pause and resume
        // cycles.
        mSmsCodeEdit.removeTextChangedListener(mSmsCodeEditWatcher);
        mCreditCardEffectiveDateEdit.removeTextChangedListener(mCreditCardEffectiveDateEditWatcher);
        mCreditCardSecurityCodeEdit.removeTextChangedListener(mCreditCardSecurityCodeEditWatcher);

        // A null listener clears click handling on all four views while paused.
        ViewX.setOnClickRestrictedListener(null, mFetchSmsCodeBtn,
                mSubmitBtn,
                mCreditCardEffectiveDateTipBtn,
                mCreditCardSecurityCodeTipBtn);
    }

    @Override
    public void onRefreshSmsCodeCoolTime(boolean isComplete, @IntRange(from = -1) int remain) {
        boolean running = !isComplete;
        // The update is posted through the UI handler so the button is only touched on the UI
        // thread, whichever thread reports the tick.
        AndroidX.runOnUiThread(getUIHandler(), () -> {
            // Enabled once the countdown completes or when remain is negative, for example -1. A
            // running count of zero or more keeps the button disabled.
            mFetchSmsCodeBtn.setEnabled(isComplete || remain < 0);

            // For example, isComplete false with remain 42 shows 42s; isComplete true, or remain
            // -1, shows the resend label instead.
            if (running && remain >= 0) {
                CharSequence text = String.format(Locale.CHINA, "%ds", remain);
                mFetchSmsCodeBtn.setText(text);

            } else {
                mFetchSmsCodeBtn.setText(R.string.wbx_sdk_send_kaptcha_again);

            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Attached on every resume so that input after returning to the screen updates the
        // presenter and the button again.
        mSmsCodeEdit.addTextChangedListener(mSmsCodeEditWatcher);
        mCreditCardEffectiveDateEdit.addTextChangedListener(mCreditCardEffectiveDateEditWatcher);
        mCreditCardSecurityCodeEdit.addTextChangedListener(mCreditCardSecurityCodeEditWatcher);

        ViewX.setOnClickRestrictedListener(this, mFetchSmsCodeBtn,
                mSubmitBtn,
                mCreditCardEffectiveDateTipBtn,
                mCreditCardSecurityCodeTipBtn);
    }

    /**
     * 显示提示界面
     *
     * @param title  标题
     * @param tip    文字
     * @param imgRes 图标
     */
    private void showTipDialog(String title, String tip, @DrawableRes int imgRes) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is customised, so the custom layout set below
        // replaces the builder's default content.
        dialog.show();

        Window window = dialog.getWindow();
        // A transparent window background lets the custom layout supply the visible shape.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.WbxSdkBottomAnimDialogStyle);
        window.setGravity(Gravity.CENTER);

        View inflate = View.inflate(this, R.layout.wbx_sdk_dialog_credit_cvv_tip, null);
        window.setContentView(inflate);

        // Neither an outside touch nor back closes the dialog, so the dialog button is the only
        // way to dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // dialog_title receives the title argument and dialog_tip the tip text, whatever the local
        // variable names suggest.
        TextView messageTv = window.findViewById(R.id.dialog_title);
        messageTv.setText(title);

        TextView titleTv = window.findViewById(R.id.dialog_tip);
        titleTv.setText(tip);

        ImageView imgView = window.findViewById(R.id.dialog_img);
        imgView.setImageResource(imgRes);

        Button btn = window.findViewById(R.id.dialog_btn);
        // The dialog button gets the same enabled styling as the submit button before its dismiss
        // listener is attached.
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable((TextView) window.findViewById(R.id.dialog_btn), true);
        btn.setOnClickListener(view -> dialog.dismiss());
    }


}
