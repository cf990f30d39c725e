/*
 * Drives a payment confirmation panel inside an activity. It binds the panel's views, fills the
 * amount, fee and payment-method text from the bundle's evoke data, and switches which controls
 * show for each authorization mode: face scan, payment password or SMS code. The host runs the
 * lifecycle callbacks in the order created, init view, init view data, resumed, and the presenter
 * must be set before an SMS code can be confirmed. SMS codes from the SMS observer and from
 * clipboard changes both go through onSmsResult, which shows a popup that writes the code into the
 * evoke and asks the presenter to confirm. The panel slides vertically using a shared translation
 * offset, and one animator field marks a transition as busy.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.sms.OnSmsObserveListener;
import com.fenretix.sdk.sms.SmsObserveHelper;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.sdk.wepay.domain.extentions.AmountX;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.platform.app.delegate.InjectDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxActivityLifecycleDelegateAdapter;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegateImpl;
import com.fenretix.sdk.wepay.widget.EhkPasswordEditText;
import com.fenretix.sdk.wepay.widget.WbxNumberKeyboard;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;

/**
 * Acts as three listeners at once: activity lifecycle, clipboard changes and SMS results. Every
 * callback reads the shared evoke through mWbxBundle, so the bundle delegate must be injected
 * before any of them runs.
 */
@ScanField
public class PaymentWindowLayoutDelegateImpl extends WbxActivityLifecycleDelegateAdapter implements PaymentWindowLayoutDelegate, ClipboardManager.OnPrimaryClipChangedListener, OnSmsObserveListener {
    /**
     * Non-null only between onActivityResumed and onActivityPaused, so clipboard codes are only
     * picked up while the panel is in the foreground.
     */
    private ClipboardManager mClipboardManager;
    private Activity mActivity;
    private ViewGroup mParentLayout;
    private TextView mTitleTv;
    private TextView mSwitchPaymentModeBtn;
    private TextView mPaymentTypeLabelTv;
    private TextView mPaymentAmountLabelTv;
    private TextView mSubsidyTipsLabelTv;
    private ViewGroup mFeeLayout;
    private TextView mFeeLayout_FeeAmountLabelTv;
    private ViewGroup mSelectPaymentMethodLayout;
    private TextView mSelectPaymentMethodLayout_TitleTv;
    private ImageView mSelectPaymentMethodLayout_PaymentIconImg;
    private TextView mSelectPaymentMethodLayout_PaymentNameTv;
    private LinearLayout mPhoneSmsLayout;
    private TextView mPhoneTv;
    private Button mScanFacePaymentBtn;
    private EhkPasswordEditText mPasswordPaymentEdit;
    private WbxNumberKeyboard mPasswordPaymentKeyboard;
    /**
     * Created only in the KAPTCHA_AUTH mode, and disposed on every other mode switch except
     * NEED_KAPTCHA and on destroy.
     */
    private SmsObserveHelper mSmsObserveHelper;
    private WbxImageLoader mWbxImageLoader;
    /**
     * Holds the most recent code popup; onSmsResult compares against its code so the same code
     * arriving twice doesn't open a second popup.
     */
    private SmsTipPopWindow mSmsTipPopWindow;
    /**
     * Must be set through setCheckoutCounterPresenterApi before a code popup is tapped, because
     * the tap handler calls it directly.
     */
    private CheckoutCounterPresenterApi mCheckoutCounterPresenterApi;
    /**
     * Holds either the entry animator built in initTopPaymentInfoLayoutTransitionAnimator or the
     * running AnimatorSet; while it reports isRunning, new slide transitions are ignored.
     */
    private Animator mTopPaymentInfoLayoutTransitionAnimator;

    @InjectDelegate(WbxBizActivityDelegateImpl.class)
    private WbxBizActivityDelegate mWbxBizActivityDelegate;
    /**
     * Source of the evoke code and evoke data that every layout decision reads.
     */
    @InjectDelegate(WbxBundleActivityDelegateImpl.class)
    private WbxBundleActivityDelegate mWbxBundle;
    /**
     * Supplies the shadow color and the background color animator used during slide transitions.
     */
    @InjectDelegate(WbxInvisibleActivityDelegateImpl.class)
    private WbxInvisibleActivityDelegate mWbxInvisibleActivityDelegate;

    @Override
    public boolean isShowPasswordKeyboard() {
        // Null-checked because the lifecycle may call this before onActivityInitView has bound the
        // keyboard.
        return mPasswordPaymentKeyboard != null && mPasswordPaymentKeyboard.getVisibility() == View.VISIBLE;
    }

    private String getPaymentMethodTitle(Context context) {
        // For withholding the selected card receives money, so the title reads as a receiving card
        // rather than a payment type.
        return context.getString(mWbxBundle.getEvokeCode() == EvokeCode.WITHHOLDING ? R.string.wbx_sdk_receiving_bank_card : R.string.wbx_sdk_pay_type);
    }

    /**
     * Fixed labels for recharge, transfer, withholding and red packet; online and app payments
     * show the order's own text from the current payment; any other code gives an empty string.
     */
    private String getPaymentTypeLabel(Context context, EvokeCode evokeCode, EvokeBO evoke) {
        if (evokeCode == EvokeCode.RECHARGE) {
            return context.getString(R.string.wbx_sdk_recharge);
        } else if (evokeCode == EvokeCode.TRANSFER) {
            return context.getString(R.string.wbx_sdk_transfer);
        } else if (evokeCode == EvokeCode.WITHHOLDING) {
            return context.getString(R.string.wbx_sdk_withdraw);
        } else if(evokeCode == EvokeCode.REDPACKET){
            return context.getString(R.string.wbx_sdk_red_envelopes);
        } else if (evokeCode == EvokeCode.ONLINEPAY) {
            return evoke.getPlusBO().getCurrentPaymentBO().getProductInfo();
        } else if (evokeCode == EvokeCode.APP_PAY) {
            return evoke.getPlusBO().getCurrentPaymentBO().getAppPayOrderInfo();
        }
        return StringX.empty();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivity = activity;
        // The image loader is tied to this activity and cancelled in onActivityDestroyed.
        mWbxImageLoader = new WbxImageLoader(mActivity);
    }

    @Override
    public void onActivityInitView(@NonNull Activity activity) {
        mParentLayout = activity.findViewById(R.id.paymentAlertLayout);
        mTitleTv = (activity.findViewById(R.id.passwordPaymentHint));
        mSwitchPaymentModeBtn = (activity.findViewById(R.id.switchPaymentModeBtn));
        mPaymentTypeLabelTv = (activity.findViewById(R.id.paymentTypeLabel));
        mPaymentAmountLabelTv = (activity.findViewById(R.id.amountLabel));
        mSubsidyTipsLabelTv = (activity.findViewById(R.id.subsidyTipsLabel));
        mFeeLayout = (activity.findViewById(R.id.feeLayout));
        mFeeLayout_FeeAmountLabelTv = (activity.findViewById(R.id.feeLabel));
        mSelectPaymentMethodLayout = (activity.findViewById(R.id.paymentMethodLayout));
        mSelectPaymentMethodLayout_TitleTv = (activity.findViewById(R.id.paymentMethodTitle));
        mSelectPaymentMethodLayout_PaymentIconImg = (activity.findViewById(R.id.bankCardIcon));
        mSelectPaymentMethodLayout_PaymentNameTv = (activity.findViewById(R.id.paymentMethodLabel));
        mPhoneSmsLayout = (activity.findViewById(R.id.phoneSmsLayout));
        mPhoneTv = (activity.findViewById(R.id.phoneTv));
        mScanFacePaymentBtn = (activity.findViewById(R.id.submitBtn));
        mPasswordPaymentEdit = (activity.findViewById(R.id.passwordEdit));
        mPasswordPaymentKeyboard = (activity.findViewById(R.id.keyboardView));
        // The submit button starts in its enabled style whatever mode is shown later.
        mWbxBizActivityDelegate.setButtonWidgetDecorationByEnable(mScanFacePaymentBtn, true);
    }

    @Override
    public void onActivityInitViewData(@NonNull final Activity activity, @Nullable Bundle savedInstanceState) {
        // The keyboard receives the wallet id through setSecret before any password entry.
        mPasswordPaymentKeyboard.setSecret(CommonUtils.getKeyStorage().getWallet().getWalletId());
        // Called before the labels are filled; the animator itself is built later, after layout,
        // inside a posted runnable.
        initTopPaymentInfoLayoutTransitionAnimator();
        EvokeCode mEvokeCode = mWbxBundle.getEvokeCode();
        EvokeBO mEvoke = mWbxBundle.getEvoke();
        // The amount value is shown as is, while the fee at the next line first goes through
        // AmountX.toAmount.
        mPaymentAmountLabelTv.setText(new StringBuilder("¥ ").append(mEvoke.getPlusBO().getPaymentAccountBO().getAmountValue()));
        mFeeLayout_FeeAmountLabelTv.setText(new StringBuilder("¥ ").append(AmountX.toAmount(mEvoke.getPlusBO().getPaymentAccountBO().getFeeAmount())));
        mSubsidyTipsLabelTv.setText(mEvoke.getPlusBO().getCurrentPaymentBO().getSubsidyTips());
        mPaymentTypeLabelTv.setText(getPaymentTypeLabel(activity, mEvokeCode, mEvoke));
        mSelectPaymentMethodLayout_TitleTv.setText(getPaymentMethodTitle(activity));
        // The fee row shows only for withholding with a non-zero fee; for example, a fee of 0
        // hides it even for withholding.
        ViewX.visibleOrGone(mFeeLayout, EvokeCode.WITHHOLDING == mEvokeCode && mEvoke.getPlusBO().getPaymentAccountBO().getFeeAmount() != 0);
        if (mEvoke.getPlusBO().getPaymentAccountBO().getPaymentModel() == PaymentModel.FIX_CARD) {
            // In the FIX_CARD model all compound drawables are cleared from the payment name
            // label.
            mSelectPaymentMethodLayout_PaymentNameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The listener is registered once per resume; onActivityPaused removes it and nulls the
        // field so the next resume registers again.
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.addPrimaryClipChangedListener(this);
        }
        // The keyboard is reopened only when the panel rests at translation 0 and the current mode
        // takes typed input: PAY_PASSWORD, FORCE_PAY_PASSWORD or NEED_KAPTCHA.
        if (mWbxBundle != null && !isWindowLayoutLeave()) {
            PayAuthTypeBizProxy payAuthTypeBizProxy = mWbxBundle.getEvoke().getPayMode();
            if (payAuthTypeBizProxy == PayAuthTypeBizProxy.PAY_PASSWORD || payAuthTypeBizProxy == PayAuthTypeBizProxy.FORCE_PAY_PASSWORD || payAuthTypeBizProxy == PayAuthTypeBizProxy.NEED_KAPTCHA) {
                startPasswordKeyboardShowAnimate();
            }
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Teardown covers the popup, the SMS observer, any running slide animation and pending
        // image loads; each safeRun skips a field that was never created.
        ObjectX.safeRun(mSmsTipPopWindow, PopupWindow::dismiss);
        ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
        ObjectX.safeRun(mTopPaymentInfoLayoutTransitionAnimator, Animator::cancel);
        ObjectX.safeRun(mWbxImageLoader, WbxImageLoader::cancel);
        // Dropping the activity reference matters because
        // setCashCounterBizVisibleLayoutByPayAuthType returns early when it is null.
        mActivity = null;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(this);
            mClipboardManager = null;
        }
    }

    @Override
    public void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {}

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onPrimaryClipChanged() {
        // Runs through mClipboardManager, so a change delivered after onActivityPaused nulled it
        // is ignored.
        ObjectX.safeRun(mClipboardManager, clipboardManager -> {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                // Only the first clip item is read; a null text becomes an empty string before
                // matcherBody pulls out a code.
                String smsCode = SmsObserveHelper.matcherBody(StringX.orEmpty(primaryClip.getItemAt(0).getText()));
                if (!TextUtils.isEmpty(smsCode)) {
                    // A clipboard code is handled exactly like one from the SMS observer.
                    PaymentWindowLayoutDelegateImpl.this.onSmsResult(smsCode);
                }
            }
        });
    }

    @Override
    public void onSmsResult(CharSequence smsCode) {
        // Codes are used only in NEED_KAPTCHA mode; in any other mode they are dropped.
        if (mWbxBundle.getEvoke().getPayMode() != PayAuthTypeBizProxy.NEED_KAPTCHA) {
            return;
        }
        // Skips a code equal to the one the current popup already shows, for example when the same
        // code arrives from both SMS and clipboard.
        if (mSmsTipPopWindow != null && mSmsTipPopWindow.equalsSmsCode(smsCode)) {
            return;
        }
        // The popup is built and shown on the UI thread, and the mode is checked again there
        // because it can change before the runnable runs.
        mActivity.runOnUiThread(() -> {
            if (mWbxBundle.getEvoke().getPayMode() != PayAuthTypeBizProxy.NEED_KAPTCHA) {
                return;
            }
            // The tap handler checks the mode a third time, since the user can switch modes while
            // the popup stays open.
            mSmsTipPopWindow = new SmsTipPopWindow(mActivity, smsCode, () -> {
                if (mWbxBundle.getEvoke().getPayMode() != PayAuthTypeBizProxy.NEED_KAPTCHA) {
                    return;
                }
                EvokeBO mutEvoke = mWbxBundle.getEvoke();
                // The evoke is rebuilt bottom-up with copy calls: the code goes in as the current
                // payment's password, that object replaces currentPaymentBO in plusBO, and the new
                // plusBO replaces the evoke's plusBO before updateEvoke stores it.
                CurrentPaymentBO currentPaymentBO = mutEvoke.getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(
                        new Pair<>("password", smsCode)
                ));
                EvokePlusBO evokePlusBO = mutEvoke.getPlusBO().copy(MapX.toMap(
                        new Pair<>("currentPaymentBO", currentPaymentBO)
                ));
                mutEvoke = mutEvoke.copy(MapX.toMap(
                        new Pair<>("plusBO", evokePlusBO)
                ));
                mWbxBundle.updateEvoke(mutEvoke);
                // Clearing first makes the field receive a fresh text change even when it already
                // held the same code.
                mPasswordPaymentEdit.setText(null);
                mPasswordPaymentEdit.setText(smsCode);
                mCheckoutCounterPresenterApi.onHttpCheckoutCounterKaptchConfirm(() -> {
                    // clearPrimaryClip exists only from API 28, so on older devices the copied
                    // code stays on the clipboard after confirmation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ObjectX.safeRun(mClipboardManager, ClipboardManager::clearPrimaryClip);
                    }
                });
            });
            // The popup sits right of and above the input: for a 1000×100 px field the offsets are
            // x = 700 and y = -180, with top gravity.
            mSmsTipPopWindow.showAsDropDown(mPasswordPaymentEdit, (int) (mPasswordPaymentEdit.getMeasuredWidth() * 0.7), -(int) (mPasswordPaymentEdit.getMeasuredHeight() * 1.8), Gravity.TOP);
        });
    }

    @Override
    public void setCheckoutCounterPresenterApi(CheckoutCounterPresenterApi checkoutCounterPresenterApi) {
        mCheckoutCounterPresenterApi = checkoutCounterPresenterApi;
    }

    @Override
    public boolean isWindowLayoutLeave() {
        // Any non-zero translation counts as away, covering both before the entry slide finishes
        // and after a leave slide.
        return mParentLayout.getTranslationY() != 0;
    }

    /**
     * Small popup that shows an SMS code and runs a callback once when tapped.
     */
    public static final class SmsTipPopWindow extends PopupWindow implements ViewX.OnClickRestrictedListener {

        private final CharSequence smsCode;
        private final Blocker blocker;

        public SmsTipPopWindow(Context context, CharSequence smsCode, Blocker onClick) {
            super(context);
            this.smsCode = smsCode;
            this.blocker = onClick;
            final View smsCodeLayout = LayoutInflater.from(context).inflate(R.layout.wbx_sdk_popup_sms_tip, null);
            setContentView(smsCodeLayout);
            setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            ((TextView) smsCodeLayout.findViewById(R.id.smsCodeTv)).setText(smsCode);
            // Clicks on the whole content view go to onClickRestricted.
            ViewX.setOnClickRestrictedListener(this, getContentView());
        }

        public boolean equalsSmsCode(CharSequence smsCode) {
            // An empty stored code never matches, so a popup with no code never blocks a new one.
            return !TextUtils.isEmpty(this.smsCode) && this.smsCode.toString().contentEquals(smsCode);
        }

        @Override
        public void onClickRestricted(View v) {
            // The click listener is removed before the callback runs, so a second tap cannot
            // confirm the same code twice.
            ViewX.setOnClickRestrictedListener(null, getContentView());
            ObjectX.safeRun(blocker, Blocker::block);
            dismiss();
        }
    }

    @Override
    public void startWindowLayoutEnterPageAnimate(Blocker beginAnimBlock, Blocker finishAnimBlock) {
        // A non-zero translation means the panel is still off its rest position, so it slides back
        // to 0; when it already rests at 0 both blocks run right away, begin first.
        if (mParentLayout.getTranslationY() != 0) {
            startTopPaymentWindowLayoutTransitionYAnimator(true, true, beginAnimBlock, finishAnimBlock);
            return;
        }
        ObjectX.safeRun(beginAnimBlock, Blocker::block);
        ObjectX.safeRun(finishAnimBlock, Blocker::block);
    }

    @Override
    public void startWindowLayoutLeavePageAnimate(boolean isFinishAnim, Blocker beginAnimBlock, Blocker finishAnimBlock) {
        // Leaves only from the rest position; if already moved away, both blocks run immediately
        // in order. isFinishAnim decides whether the shadow fades with the slide.
        if (mParentLayout.getTranslationY() == 0) {
            startTopPaymentWindowLayoutTransitionYAnimator(false, isFinishAnim, beginAnimBlock, finishAnimBlock);
            return;
        }
        ObjectX.safeRun(beginAnimBlock, Blocker::block);
        ObjectX.safeRun(finishAnimBlock, Blocker::block);
    }

    @Override
    public void postUpdatePaymentMethodLabel(@Nullable CardBean bankCard) {
        EvokeCode mEvokeCode = mWbxBundle.getEvokeCode();
        EvokeBO mEvoke = mWbxBundle.getEvoke();
        // The method row shows only for cash-counter codes whose account isn't limited to balance.
        ViewX.visibleOrGone(mSelectPaymentMethodLayout, !mEvoke.getPlusBO().getPaymentAccountBO().isOnlySupportBalance() && mEvokeCode.isCashCounterBiz());
        // Balance payment shows "balance (surplus ¥X)" with the account balance from the evoke and
        // the card's logo URL.
        if (bankCard != null && bankCard.getBankCardType() == CardType.BALANCE) {
            String balanceValue = mEvoke.getPlusBO().getPaymentAccountBO().getBalanceValue();
            mSelectPaymentMethodLayout_PaymentNameTv.setText(new StringBuilder(mActivity.getString(R.string.wbx_sdk_balance)).append(" (").append(mActivity.getString(R.string.wbx_sdk_surplus)).append(" ¥").append(balanceValue).append(")"));
            mSelectPaymentMethodLayout_PaymentNameTv.setTextColor(ContextCompat.getColor(mActivity, android.R.color.black));
            mWbxImageLoader.load(
                    mSelectPaymentMethodLayout_PaymentIconImg, bankCard.getBankLogoUrl(),
                    R.drawable.wbx_sdk_icon_card
            );
            // A card that needs an SMS code turns the button into a next step instead of a direct
            // confirm.
            mScanFacePaymentBtn.setText(bankCard.isNeedKaptcha() ? R.string.wbx_sdk_next : R.string.wbx_sdk_confirm_the_payment);
            return;
        }
        // With no card the row becomes an add-card prompt in a fixed color with no icon; the phone
        // text and button label stay as before.
        if (bankCard == null) {
            mSelectPaymentMethodLayout_PaymentNameTv.setTextColor(Color.parseColor("#4B89FF"));
            mSelectPaymentMethodLayout_PaymentNameTv.setText(R.string.wbx_sdk_add_car);
            mSelectPaymentMethodLayout_PaymentIconImg.setImageResource(0);
            return;
        }
        // Only CREDIT_CARD gets the credit label; every other type is labelled as a debit card.
        String formatBankNameCardType = mActivity.getString(bankCard.getBankCardType() == CardType.CREDIT_CARD ? R.string.wbx_sdk_credit_card : R.string.wbx_sdk_debit_card);
        String mBackCardNumberDesc = bankCard.getBankCardNumberDesc();
        // Keeps the last four characters only when the description is longer than four: "6222 ****
        // 1234" gives "1234", while a description of exactly four characters gives an empty tail.
        String tail4code = !TextUtils.isEmpty(mBackCardNumberDesc) && mBackCardNumberDesc.length() > 4 ? mBackCardNumberDesc.substring(mBackCardNumberDesc.length() - 4) : StringX.empty();
        mSelectPaymentMethodLayout_PaymentNameTv.setText(new StringBuilder(bankCard.getBankName()).append(formatBankNameCardType).append("(").append(tail4code).append(")"));
        mSelectPaymentMethodLayout_PaymentNameTv.setTextColor(ContextCompat.getColor(mActivity, android.R.color.black));
        mWbxImageLoader.load(
                mSelectPaymentMethodLayout_PaymentIconImg, bankCard.getBankLogoUrl(),
                R.drawable.wbx_sdk_icon_card
        );
        // The phone label follows the selected card, so it changes whenever a new card is posted.
        String phoneNumberFormat = new StringBuilder(mActivity.getString(R.string.wbx_sdk_sent_mobile_number)).append(':').append(bankCard.getPhoneNumber()).toString();
        mPhoneTv.setText(phoneNumberFormat);
        mScanFacePaymentBtn.setText(bankCard.isNeedKaptcha() ? R.string.wbx_sdk_next : R.string.wbx_sdk_confirm_the_payment);
    }

    @Override
    public void postVisibleLayoutByPayAuthType(PayAuthTypeBizProxy proxyPayMode, Blocker finishBlocker) {
        EvokeCode mEvokeCode = mWbxBundle.getEvokeCode();
        // Password validation and silent rescind use the validation layout; other cash-counter
        // codes use the checkout layout; any other code changes nothing and never runs
        // finishBlocker.
        if (mEvokeCode == EvokeCode.VALIDATE_PASSWORD || mEvokeCode == EvokeCode.SILENCE_RESCIND) {
            setValidatePasswordBizVisibleLayoutByPayAuthType(proxyPayMode, finishBlocker);
        } else if (mEvokeCode.isCashCounterBiz()){
            setCashCounterBizVisibleLayoutByPayAuthType(proxyPayMode, finishBlocker);
        }
    }

    @Override
    public void setStillness(boolean isStillness) {
        // Passed straight to the keyboard; the mode switch in
        // setCashCounterBizVisibleLayoutByPayAuthType doesn't touch it.
        mPasswordPaymentKeyboard.setStillness(isStillness);
    }

    @Override
    public void startPasswordKeyboardHideAnimate() {
        mPasswordPaymentKeyboard.hideKeyboard();
    }

    @Override
    public void startPasswordKeyboardShowAnimate() {
        mPasswordPaymentKeyboard.showKeyboard();
    }

    private void initTopPaymentInfoLayoutTransitionAnimator() {
        // Built once; a second call from a later init keeps the existing animator.
        if (mTopPaymentInfoLayoutTransitionAnimator != null) {
            return;
        }
        // Posted so the layout has been measured before its position and height are read.
        mParentLayout.post(() -> {
            // The offset puts the panel's bottom edge at the top of the screen: with y = 1200 and
            // height = 800 it is -2000, placing the panel between -800 and 0.
            mTopPaymentInfoLayoutTranslationYDelegate.setValue(-(mParentLayout.getY() + mParentLayout.getMeasuredHeight()));
            // A zero offset means no usable measurement was taken, so no entry animation is built;
            // the field check stops a second posted runnable from building another.
            if (mTopPaymentInfoLayoutTranslationYDelegate.getValue() == 0f || mTopPaymentInfoLayoutTransitionAnimator != null) {
                return;
            }
            // Slides from the hidden offset to 0 and makes the panel visible as the slide starts;
            // no end action is attached.
            mTopPaymentInfoLayoutTransitionAnimator = newTranslationYAnim(mParentLayout,
                    new float[]{mTopPaymentInfoLayoutTranslationYDelegate.getValue(), 0f},
                    animator -> ViewX.visible(mParentLayout), null
            );
            mTopPaymentInfoLayoutTransitionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mTopPaymentInfoLayoutTransitionAnimator.setStartDelay(100L);
            mTopPaymentInfoLayoutTransitionAnimator.setDuration(250L);
            mTopPaymentInfoLayoutTransitionAnimator.start();
        });
    }

    /**
     * Starts at 0 and is shared by all instances; it only ever moves lower, toward the largest
     * upward offset measured so far.
     */
    private static float MAX_TRANSLATION_Y;
    // Only accepts smaller translations and remembers the smallest one seen across instances
    private final Delegates<Float> mTopPaymentInfoLayoutTranslationYDelegate =
            new Delegates<Float>(MAX_TRANSLATION_Y, (oldValue, newValue) -> newValue < oldValue, (oldValue, newValue) -> {
                // Every accepted value also lowers the shared static, so later instances start
                // from the furthest offset measured so far.
                MAX_TRANSLATION_Y = Math.min(MAX_TRANSLATION_Y, newValue);
            }) {
                @Override
                public Float getValue() {
                    // Returns the further of the shared static and this instance's value, so all
                    // instances slide the same distance.
                    return Math.min(getMaxTranslationY(), super.getValue());
                }
            };

    static float getMaxTranslationY() {
        return MAX_TRANSLATION_Y;
    }

    /**
     * Either consumer may be null; safeRun skips it, as the entry animator does for its end
     * action.
     */
    private ObjectAnimator newTranslationYAnim(View targetView, float[] values, Consumer<Animator> beginAnimatorConsumer, Consumer<Animator> finishAnimatorConsumer) {
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(targetView, "translationY", values);
        translationYAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ObjectX.safeRun(animation, beginAnimatorConsumer);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectX.safeRun(animation, finishAnimatorConsumer);
            }
        });
        return translationYAnim;
    }

    private void setCashCounterBizVisibleLayoutByPayAuthType(PayAuthTypeBizProxy proxyPayMode, Blocker finishBlocker) {
        // A null or finishing activity ends the call without running finishBlocker.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Each branch sets the controls for one mode and then runs finishBlocker; a mode not
        // listed here changes nothing and never runs it.
        if (proxyPayMode == PayAuthTypeBizProxy.FORCE_FACE_SCAN) {
            ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
            // Face modes remove FLAG_SECURE, while password modes add the flag value taken from
            // WbxContext.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            startPasswordKeyboardHideAnimate();
            ViewX.gone(mTitleTv, mSwitchPaymentModeBtn, mPasswordPaymentEdit, mPhoneSmsLayout);
            ViewX.visible(mScanFacePaymentBtn);
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.FACE_SCAN) {
            ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            startPasswordKeyboardHideAnimate();
            ViewX.gone(mTitleTv, mPasswordPaymentEdit, mPhoneSmsLayout);
            ViewX.visible(mSwitchPaymentModeBtn, mScanFacePaymentBtn);
            // The switch button offers password entry while face scan is active, and PAY_PASSWORD
            // sets it to offer face instead.
            mSwitchPaymentModeBtn.setText(R.string.wbx_sdk_use_pwd);
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.FORCE_PAY_PASSWORD) {
            ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
            ViewX.gone(mSwitchPaymentModeBtn, mScanFacePaymentBtn, mPhoneSmsLayout);
            ViewX.visible(mTitleTv, mPasswordPaymentEdit);
            mActivity.getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
            startPasswordKeyboardShowAnimate();
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.PAY_PASSWORD) {
            ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
            ViewX.gone(mPasswordPaymentEdit, mScanFacePaymentBtn, mPhoneSmsLayout);
            ViewX.visible(mTitleTv, mSwitchPaymentModeBtn, mPasswordPaymentEdit);
            mSwitchPaymentModeBtn.setText(R.string.wbx_sdk_use_face);
            mActivity.getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
            startPasswordKeyboardShowAnimate();
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.KAPTCHA_AUTH) {
            ObjectX.safeRun(mSmsObserveHelper, SmsObserveHelper::dispose);
            // The helper is built with this class as its listener, so detected codes reach
            // onSmsResult.
            mSmsObserveHelper = new SmsObserveHelper(mActivity, this);

            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            startPasswordKeyboardHideAnimate();
            ViewX.gone(mTitleTv, mPasswordPaymentEdit, mSwitchPaymentModeBtn, mPhoneSmsLayout);
            ViewX.visible(mScanFacePaymentBtn);
            ObjectX.safeRun(finishBlocker, Blocker::block);
            // RECEIVE_SMS is requested only when sensitive permissions aren't disabled globally;
            // on denial goGrant is given a hint built from the custom permission's never-ask text.
            if (!WbxSdkConstants.GlobalConfig.isDisableSensitivePermissions()) {
                PermissionSettings.INSTANCE.requestPermission(mActivity, Manifest.permission.RECEIVE_SMS, null, null, (exceptionPermission) ->
                        PermissionSettings.INSTANCE.goGrant(
                                mActivity, com.fenretix.sdk.wepay.WbxSdkConstants.WbxCustomPermission.toHintMessage(
                                        exceptionPermission,
                                        (it) -> WalletPay.getCustomPermission().getNeverHint(it)
                                )
                        )
                );
            }
        } else if (proxyPayMode == PayAuthTypeBizProxy.NEED_KAPTCHA) {
            // NEED_KAPTCHA is the only branch that leaves the SMS observer running.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            ViewX.gone(mTitleTv,
                    mPasswordPaymentEdit,
                    mScanFacePaymentBtn,
                    mSwitchPaymentModeBtn,
                    mSelectPaymentMethodLayout
            );
            ViewX.visible(mPasswordPaymentEdit,
                    mPhoneSmsLayout
            );
            // The password field switches to plain text input so the SMS code is readable, and the
            // method row is hidden while the code is entered.
            mPasswordPaymentEdit.setPasswordInputType(EhkPasswordEditText.InputType.TEXT);
            startPasswordKeyboardShowAnimate();
            ObjectX.safeRun(finishBlocker, Blocker::block);
        }
    }

    private void setValidatePasswordBizVisibleLayoutByPayAuthType(PayAuthTypeBizProxy proxyPayMode, Blocker finishBlocker) {
        // Validation flows confirm rather than pay, so the button text is set before any mode
        // check.
        mScanFacePaymentBtn.setText(R.string.wbx_sdk_confirm2);
        // These views are looked up on each call from mActivity, so the activity must not yet be
        // destroyed.
        View dividerLine01View = mActivity.findViewById(R.id.dividerLine01);
        View dividerLine02View = mActivity.findViewById(R.id.dividerLine02);
        View passwordValidateLayout = mActivity.findViewById(R.id.passwordValidateLayout);
        View faceValidateLayout = mActivity.findViewById(R.id.faceValidateLayout);

        ViewX.visible(mTitleTv);
        // Amount, fee, payment type, card row and dividers belong only to payments and are hidden
        // for every validation mode.
        ViewX.gone(mFeeLayout, mSelectPaymentMethodLayout, dividerLine01View, dividerLine02View, mPaymentTypeLabelTv, mPaymentAmountLabelTv, mPhoneSmsLayout);
        // Only face and password modes are handled; SMS modes here leave the layout unchanged and
        // never run finishBlocker.
        if (proxyPayMode == PayAuthTypeBizProxy.FORCE_FACE_SCAN) {
            mTitleTv.setText(R.string.wbx_sdk_text_scan_face);
            startPasswordKeyboardHideAnimate();
            ViewX.gone(passwordValidateLayout, mPasswordPaymentEdit, mSwitchPaymentModeBtn);
            ViewX.visible(mScanFacePaymentBtn, faceValidateLayout);
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.FACE_SCAN) {
            mTitleTv.setText(R.string.wbx_sdk_text_scan_face);
            startPasswordKeyboardHideAnimate();
            ViewX.gone(passwordValidateLayout, mPasswordPaymentEdit);
            ViewX.visible(mScanFacePaymentBtn, faceValidateLayout, mSwitchPaymentModeBtn);
            mSwitchPaymentModeBtn.setText(R.string.wbx_sdk_use_pwd);
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.FORCE_PAY_PASSWORD) {
            mTitleTv.setText(R.string.wbx_sdk_text_password);
            ViewX.gone(mScanFacePaymentBtn, faceValidateLayout, mSwitchPaymentModeBtn);
            ViewX.visible(passwordValidateLayout, mPasswordPaymentEdit);
            mActivity.getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
            startPasswordKeyboardShowAnimate();
            ObjectX.safeRun(finishBlocker, Blocker::block);
        } else if (proxyPayMode == PayAuthTypeBizProxy.PAY_PASSWORD) {
            mTitleTv.setText(R.string.wbx_sdk_text_password);
            ViewX.gone(mScanFacePaymentBtn, faceValidateLayout);
            ViewX.visible(passwordValidateLayout, mPasswordPaymentEdit, mSwitchPaymentModeBtn);
            mSwitchPaymentModeBtn.setText(R.string.wbx_sdk_use_face);
            mActivity.getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
            startPasswordKeyboardShowAnimate();
            ObjectX.safeRun(finishBlocker, Blocker::block);
        }
    }

    private void startTopPaymentWindowLayoutTransitionYAnimator(boolean isReverse, boolean isForce, Blocker beginAnimBlock, Blocker finishAnimBlock) {
        // A running animation blocks the call entirely, and then neither beginAnimBlock nor
        // finishAnimBlock runs.
        if (mTopPaymentInfoLayoutTransitionAnimator != null && mTopPaymentInfoLayoutTransitionAnimator.isRunning()) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The set stores itself as the busy marker when it starts, so overlapping enter or
                // leave calls are refused until it ends.
                mTopPaymentInfoLayoutTransitionAnimator = animation;
                ObjectX.safeRun(beginAnimBlock, Blocker::block);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are cleared and the marker reset before finishAnimBlock, so that block
                // can safely start another transition.
                ObjectX.safeRun(animation, Animator::removeAllListeners);
                mTopPaymentInfoLayoutTransitionAnimator = null;
                ObjectX.safeRun(finishAnimBlock, Blocker::block);
            }
        });

        int shadowColor = mWbxInvisibleActivityDelegate.getShadowColor().getColor();
        // Entering fades the shadow in from 0; leaving fades it out to 0.
        int[] shadowColorArray = isReverse ? new int[]{0, shadowColor} : new int[]{shadowColor, 0};
        float translationY = mTopPaymentInfoLayoutTranslationYDelegate.getValue();
        // Entering goes from the shared offset to 0, leaving from 0 to the offset; for an offset
        // of -2000 a leave runs 0 → -2000.
        float[] values = isReverse ? new float[]{translationY, 0f} : new float[]{0f, translationY};
        // The start value is applied now so the panel doesn't show a frame at its old position
        // before the animator begins.
        mParentLayout.setTranslationY(values[0]);
        ObjectAnimator paymentPopWindowLayoutTranslationAnimator = ObjectAnimator.ofFloat(mParentLayout, "translationY", values);
        paymentPopWindowLayoutTranslationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        paymentPopWindowLayoutTranslationAnimator.setDuration(250);
        // A forced transition keeps the full shadow behind the panel; otherwise the background is
        // set to the fade's end color.
        if (isForce) {
            mActivity.getWindow().getDecorView().setBackgroundColor(shadowColor);
        } else {
            mActivity.getWindow().getDecorView().setBackgroundColor(shadowColorArray[1]);
        }
        // Only a non-forced leave also animates the background color, from shadow to 0, alongside
        // the slide.
        if (isReverse || isForce) {
            animatorSet.play(paymentPopWindowLayoutTranslationAnimator);
        } else {
            animatorSet.playTogether(
                    mWbxInvisibleActivityDelegate.getDecorViewBackgroundColorAnim(shadowColorArray),
                    paymentPopWindowLayoutTranslationAnimator
            );
        }
        animatorSet.start();
    }
}
