/*
 * Drives the phone SMS verification screen for bank cards in two flows. For a card that is already
 * bound, it requests a code and stores the returned kaptchaId, then submits that id with the
 * entered code to obtain a token. For a new card, it submits the bind request, storing bindCardId
 * and kaptchaId, then confirms with the code, card expiry and security code. Each success step
 * rebuilds the shared evoke in wbxBundle through nested copies, so the submit methods depend on
 * the matching fetch having succeeded first. The view pushes the code, expiry and security code
 * into fields through the setters before a submit reads them.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.BindCardConfirmBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardPhoneSmsBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.BindSendSmsBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenterApi;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.bo.BindCardStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 描述:  绑卡手机验证<br>
 * <p>已经绑定好的银行卡，获取验证码凭证后，拿验证码和凭证进行验证。
 * <p>新绑定银行卡，提交绑卡申请获取验证码后，确认绑卡。</p>
 */
public class AuthPhoneNumberPresenter
        extends AbstractWbxMixinDelegatePresenter<AuthPhoneNumberApi>
        implements AuthPhoneNumberPresenterApi {

    /**
     * Injected cooldown helper: fetch success starts it, failures and successful submits dispose
     * it, and the already-bound submit asks whether it is still cooling.
     */
    @InjectPresenterFiled
    private SmsAuthCodeCoolTimePresenterApi mSmsAuthCodeCoolTimePresenterApi;

    /**
     * Parses the expiry text from the view; input must match this pattern, leading space included,
     * or parsing throws and the expiry stays null.
     */
    private final SimpleDateFormat MM_YY_FORMAT = new SimpleDateFormat(" MM/yy", Locale.CHINA);

    /**
     * Used only to turn a four-digit calendar year into its two-digit form, e.g. 2027 to "27".
     */
    private final SimpleDateFormat YY_FORMAT = new SimpleDateFormat("yy", Locale.CHINA);

    /**
     * Set by setCreditCardSecurityCode and sent as-is in the new-card confirm; null when the view
     * passed a null Editable or never called the setter.
     */
    private String mCreditCardSecurityCode;
    /**
     * Holds the parsed expiry, or null when the text was empty or unparseable; the two
     * effectiveCalendarTo helpers derive the month and year sent in the confirm request.
     */
    private Calendar mCreditCardEffectiveCalendar;

    /**
     * Latest code typed by the user; both submit methods send it unchecked, so it can be null or
     * empty.
     */
    private String mSmsCode;

    /**
     * Calendar.MONTH counts from zero, hence the +1: an August expiry gives 7 + 1 = "8", with no
     * leading zero.
     */
    private String effectiveCalendarToMM() {
        if (mCreditCardEffectiveCalendar != null) {
            return String.valueOf(mCreditCardEffectiveCalendar.get(Calendar.MONTH) + 1);
        } else {
            return null;
        }
    }

    /**
     * Parsing a four-digit string with the "yy" pattern takes the year literally, so "2027" parses
     * to 2027 and formats back as "27".
     */
    private String effectiveCalendarToYY() {
        String yyyy = mCreditCardEffectiveCalendar != null
                ? String.valueOf(mCreditCardEffectiveCalendar.get(Calendar.YEAR)) : null;
        if (yyyy != null) {
            try {
                Date date = YY_FORMAT.parse(yyyy);
                if (date != null) {
                    return YY_FORMAT.format(date);
                }
            } catch (ParseException e) {
                // Fallback keeps the last two characters, e.g. "2027" to "27"; shorter strings
                // fall through and are returned unchanged.
                PLogUtil.w(e.getMessage());
                if (yyyy.length() >= 4) {
                    return yyyy.substring(yyyy.length() - 2);
                }
            }
        }
        // Reached when there is no calendar, returning null, or when parse gave null, returning
        // the full year string.
        return yyyy;
    }

    @Override
    public void onHttpFetchSmsCodeForAlreadyBoundBankCard() {

        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起获取已绑定银行卡手机验证码请求");

        handlerLoading(true);

        // The code is sent to the phone already stored on the current payment.
        BindSendSmsBO bindSendSmsBO
                = new BindSendSmsBO(wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getBindCardPhone());

        WePayApi wePayApi = getWePayApi();
        wePayApi.sendBindCardPhoneSms(bindSendSmsBO, bean -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起获取已绑定银行卡手机验证码请求成功");

            handlerLoading(false);

            // The cooldown starts only after the server accepts the request, so a failed send
            // never locks the resend control.
            startSmsCodeCoolTimer();

            EvokeBO evoke = wbxBundle.getEvoke();

            // The evoke is rebuilt from the inside out: a payment copy with the new kaptchaId, a
            // plusBO copy holding it, then an evoke copy holding that, which replaces the bundle's
            // evoke. onHttpSubmitAlreadyBoundBankCard later reads the kaptchaId from there.
            CurrentPaymentBO currentPaymentBO = evoke.getPlusBO().getCurrentPaymentBO()
                    .copy(MapX.toMap(
                            new Pair<>("kaptchaId", bean.getKaptchaId())));

            EvokePlusBO evokePlusBO = evoke.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));

            EvokeBO evokeBO = evoke.copy(MapX.toMap(new Pair<>("plusBO", evokePlusBO)));

            wbxBundle.updateEvoke(evokeBO);

        }, (failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起获取已绑定银行卡手机验证码请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));

            handleFailure(failure);

            // On failure any running countdown is stopped and the view is refreshed with -1
            // seconds.
            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();

            mViewAPI.onRefreshSmsCodeCoolTime(false, -1);

        });

    }

    @Override
    public void onHttpFetchSmsCodeForNewBankCardBind() {

        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起获取新增绑定银行卡手机验证码请求");

        handlerLoading(true);

        // The bind request carries the phone, card number, a freshly generated unique id, the
        // stored device number and the allow-credit flag, all read from the current evoke.
        BindCardSubmitBO bindCardSubmitBO = new BindCardSubmitBO(wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getBindCardPhone(),
                wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getBindCardBankNumber(),
                CommonUtils.generateUniqueId(),
                CommonUtils.getKeyStorage().getDeviceNumber(),
                wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().isAllowCredit()
        );

        WePayApi wePayApi = getWePayApi();
        wePayApi.bindCardSubmit(bindCardSubmitBO, bean -> {
            handlerLoading(false);

            // Success here means the request status is SUCCESS while the bind is still PROCESS,
            // waiting for the SMS code; any other pair is reported as a failure with the server's
            // cause.
            if (bean.getStatus() == MerchantStatus.SUCCESS
                    && MerchantStatus.PROCESS == bean.getBindStatus()) {

                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起获取新增绑定银行卡手机验证码请求成功");

                startSmsCodeCoolTimer();
                EvokeBO evoke = wbxBundle.getEvoke();

                CurrentPaymentBO currentPaymentBO = evoke.getPlusBO().getCurrentPaymentBO()
                        .copy(MapX.toMap(
                                new Pair<>("bindCardId", bean.getBindCardId()),
                                new Pair<>("kaptchaId", bean.getKaptchaId())));

                // bindCardId and kaptchaId are stored the same way as in the already-bound flow;
                // onHttpSubmitNewBankCardBind reads bindCardId from the evoke.
                EvokePlusBO evokePlusBO = evoke.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO",
                        evoke.getPlusBO().getCurrentPaymentBO().copy(currentPaymentBO))));
                EvokeBO evokeBO = evoke.copy(MapX.toMap(new Pair<>("plusBO", evoke.getPlusBO().copy(evokePlusBO))));

                wbxBundle.updateEvoke(evokeBO);

            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起新增绑卡确认请求失败", MapX.toMap(new Pair<>("status", bean.getStatus()), new Pair<>("bindStatus", bean.getBindStatus())), null, MapX.toMap("cause", bean.getCause()));
                postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
            }

        }, (failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起获取新增绑定银行卡手机验证码请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));

            handleFailure(failure);

            // Same failure handling as the already-bound fetch: the countdown is stopped and the
            // view gets -1.
            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();

            mViewAPI.onRefreshSmsCodeCoolTime(false, -1);

        });
    }

    @Override
    public void onHttpSubmitAlreadyBoundBankCard() {

        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起已绑定银行卡手机验证码验证请求");

        EvokeBO evoke = wbxBundle.getEvoke();

        // Without a kaptchaId no code was obtained. The toast depends on whether a cooldown is
        // still running, and no request is sent.
        String kaptchaId = evoke.getPlusBO().getCurrentPaymentBO().getKaptchaId();
        if (TextUtils.isEmpty(kaptchaId)) {
            AndroidX.showToast(getContext(), mSmsAuthCodeCoolTimePresenterApi.isCooling()
                    ? R.string.wbx_sdk_request_sms_verify_code
                    : R.string.wbx_sdk_need_sms_verify_code);
            return;
        }

        handlerLoading(true);

        // Sends the bound phone, the kaptchaId from the earlier fetch and the typed code, with a
        // fixed "FORGETPASSWORD" purpose.
        BindCardPhoneSmsBO body = new BindCardPhoneSmsBO(evoke.getPlusBO().getCurrentPaymentBO().getBindCardPhone(),
                kaptchaId,
                mSmsCode,
                "FORGETPASSWORD"
        );

        WePayApi wePayApi = getWePayApi();
        wePayApi.authBindCardPhoneSms(body, bean -> {
            handlerLoading(false);

            // Both the request status and the auth status must be SUCCESS; otherwise the server's
            // cause is shown and the screen stays open.
            if (MerchantStatus.SUCCESS == bean.getStatus()
                    && MerchantStatus.SUCCESS == bean.getAuthStatus()) {

                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起已绑定银行卡手机验证码验证请求成功");

                // The returned token is written onto the evoke before moving on, so the next
                // business step reads it from the bundle.
                EvokeBO evokeBO = evoke.copy(MapX.toMap(new Pair<>("token", bean.getToken())));

                wbxBundle.updateEvoke(evokeBO);

                mSmsAuthCodeCoolTimePresenterApi.disposeTimer();

                AndroidX.hideSoftInputFromWindow(getContext());

                // Order matters: the evoke is updated, the timer disposed and the keyboard hidden
                // before nextBusiness runs and the activity is finished. The finish cast assumes
                // the context is an Activity.
                wbxController.nextBusiness();

                CurrentPaymentBO currentPaymentBO = evokeBO.getPlusBO().getCurrentPaymentBO();
                BindCardStatus bindCardStatus = currentPaymentBO.getBindCardStatus();
                if (BindCardStatus.UNBIND == bindCardStatus) {
                    //未绑定时同样直接关闭
                }

                ((Activity) getContext()).finish();

            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起已绑定银行卡手机验证码验证请求失败", null, null, MapX.toMap(new Pair<>("cause", bean.getCause())));
                postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
            }

        }, (failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起已绑定银行卡手机验证码验证请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));

            handleFailure(failure);

        });

    }

    /**
     * 提交验证码
     */
    @Override
    public void onHttpSubmitNewBankCardBind() {

        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起新增绑定银行卡手机验证码验证请求");

        handlerLoading(true);

        // Captured once before the request; the callback builds its copies from this snapshot
        // rather than re-reading the bundle.
        final EvokeBO evoke = wbxBundle.getEvoke();

        // Expiry year and month and the security code are null when not entered. The purpose is
        // "FORGETPASSWORD" only in the forgot-payment-password flow and empty otherwise.
        BindCardConfirmBO bindCardConfirmBO
                = new BindCardConfirmBO(evoke.getPlusBO().getCurrentPaymentBO().getBindCardId(),
                mSmsCode,
                effectiveCalendarToYY(),
                effectiveCalendarToMM(),
                mCreditCardSecurityCode,
                ObjectX.elif(evoke.getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD, () -> "FORGETPASSWORD", () -> ""));

        WePayApi wePayApi = getWePayApi();

        wePayApi.bindCardConfirm(bindCardConfirmBO, bean -> {
            final CheckPasswordType checkPwdType = evoke.getCheckPwdType();

            handlerLoading(false);
            EvokeBO evokeBO;
            // A full success needs both the request and bind statuses to be SUCCESS.
            if (bean.getStatus() == MerchantStatus.SUCCESS
                    && bean.getBindStatus() == MerchantStatus.SUCCESS) {

                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起新增绑定银行卡手机验证码验证请求成功");

                CurrentPaymentBO currentPaymentBO = evoke.getPlusBO().getCurrentPaymentBO()
                        .copy(MapX.toMap(
                                new Pair<>("bindCardId", bean.getBindCardId()),
                                new Pair<>("kaptchaId", bean.getKaptchaId())));

                EvokePlusBO evokePlusBO = evoke.getPlusBO()
                        .copy(MapX.toMap(
                                new Pair<>("currentPaymentBO", evoke.getPlusBO().getCurrentPaymentBO()
                                        .copy(currentPaymentBO))));

                // In the normal flow the label joins the hint string, bank name and card type
                // label, and the evoke also goes through updateCheckoutCounterEvoke before the
                // shared updateEvoke below. In the forgot-password flow it instead keeps the token
                // and sets the reselect-bind-card flag.
                if (checkPwdType != CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
                    String cashCounterResultLabel = getContext().getString(R.string.wbx_sdk_you_have_added_hint)
                            + bean.getBankName() + bean.getCardType().getLabel();

                    evokeBO = evoke.copy(MapX.toMap(
                            new Pair<>("plusBO", evoke.getPlusBO().copy(evokePlusBO)),
                            new Pair<>("cashCounterResultLabel", cashCounterResultLabel)));

                    wbxBundle.updateCheckoutCounterEvoke(evokeBO);

                } else {
                    //忘记密码
                    evokeBO = evoke.copy(
                            MapX.toMap(
                                    new Pair<>("plusBO", evoke.getPlusBO().copy(evokePlusBO)),
                                    new Pair<>("token", bean.getToken())));

                    WbxContext.getInstance().setReselectBindCard(true);

                }

            } else {

                // In the forgot-password flow error EJ0000518 is not treated as a stop: only the
                // token is copied onto the evoke and the flow continues like a success.
                if (ErrorCode.EJ0000518 == bean.getCode()
                        && checkPwdType == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {

                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起新增绑定银行卡手机验证码验证请求失败", null, null, MapX.toMap(new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())));

                    //忘记密码,直接设置token
                    evokeBO = evoke.copy(
                            MapX.toMap(
                                    new Pair<>("token", bean.getToken())));

                } else {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起新增绑定银行卡手机验证码验证请求失败", null, null, MapX.toMap(new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())));
                    postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                    // Any other failure returns early, leaving the timer running and the screen
                    // open so the user can retry.
                    return;
                }

            }

            // Common tail for both success paths and the EJ0000518 case, in the same order as the
            // already-bound submit.
            wbxBundle.updateEvoke(evokeBO);

            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();

            AndroidX.hideSoftInputFromWindow(getContext());

            wbxController.nextBusiness();

            ((Activity) getContext()).finish();

        }, (failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起新增绑定银行卡手机验证码验证请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));

            handleFailure(failure);

        });

    }


    @Override
    public void setCreditCardEffectiveDate(Editable effectiveDate) {

        // Cleared first so that empty or unparseable input leaves no stale expiry from an earlier
        // entry.
        mCreditCardEffectiveCalendar = null;

        String fdcExpiredDate = ObjectX.safeRun(effectiveDate, Editable::toString, null);

        if (!TextUtils.isEmpty(fdcExpiredDate)) {

            try {
                Date date = MM_YY_FORMAT.parse(fdcExpiredDate);
                if (date != null) {
                    mCreditCardEffectiveCalendar = Calendar.getInstance();
                    mCreditCardEffectiveCalendar.setTime(date);
                }
            } catch (ParseException e) {
                PLogUtil.w(e.getMessage());
            }
        }
    }

    @Override
    public void setCreditCardSecurityCode(Editable securityCode) {
        mCreditCardSecurityCode = ObjectX.safeRun(securityCode, Editable::toString, null);
    }

    @Override
    public void setSmsCode(Editable smsCode) {
        mSmsCode = ObjectX.safeRun(smsCode, Editable::toString, null);
    }

    @Override
    public void startSmsCodeCoolTimer() {

        // The callback runs per countdown tick; the resend control is enabled once the remaining
        // seconds reach zero or less.
        mSmsAuthCodeCoolTimePresenterApi.startSmsCodeCoolTimer(second -> {
            boolean enable = second <= 0;
            mViewAPI.onRefreshSmsCodeCoolTime(enable, second);
        });

        // Runs right after the timer starts, so the view re-evaluates the submit button once a
        // code has been requested.
        mViewAPI.checkSubmitBtnEnableState();

    }

}
