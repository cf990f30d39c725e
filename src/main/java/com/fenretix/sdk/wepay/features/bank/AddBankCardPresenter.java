/*
 * Runs the add-bank-card screen. On creation it loads the agreement list and uses it to show or
 * hide the agreement section. The setters keep the card and phone number with spaces removed, and
 * onHttpSubmitBindCardData checks both before sending them. An accepted submit saves the bind card
 * id and writes the card details into the evoke held by wbxBundle, then moves the business chain
 * forward. onHttpFetchBindCardResult sends that saved id, so a submit must succeed before the
 * result query. A successful result replaces the current business with either the set-password
 * steps or the result page.
 */
package com.fenretix.sdk.wepay.features.bank;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.BindCardSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.BindQueryResultBO;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.BindCardStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegate;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;

import java.util.Arrays;

public class AddBankCardPresenter extends AbstractWbxMixinDelegatePresenter<AddBankCardApi> implements AddBankCardPresenterApi {

    /**
     * Card number with all spaces removed. It is null when the field is empty, which the submit
     * checks treat as missing.
     */
    private String mAddBankCardNumber;
    /**
     * Phone number with all spaces removed, or null when the field is empty.
     */
    private String mAddBankPhoneNumber;
    /**
     * Bind card id from the last accepted submit. It stays null until a submit succeeds and is
     * sent by the result query.
     */
    private String mBindCardId;

    @Override
    public void onCreate(final @Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Loading is shown before the agreement query and cleared in both the success and failure
        // callbacks.
        handlerLoading(true);
        getWePayApi().agreementQuery(EncryptionBO.disable(), bean -> {
            handlerLoading(false);
            if (bean.getStatus() == MerchantStatus.SUCCESS) {
                // The agreement section shows only when the query succeeds with a non-empty list.
                // Any other status, and any failure, hides it.
                final boolean empty = bean.getAgreementList().isEmpty();
                mViewAPI.onAgreementLayoutVisible(!empty);
                if (!empty) {
                    mViewAPI.onAgreementList(bean.getAgreementList());
                }
            } else {
                mViewAPI.onAgreementLayoutVisible(false);
            }
        }, failure -> {
            handlerLoading(false);
            mViewAPI.onAgreementLayoutVisible(false);
        });
    }

    @Override
    public void onHttpFetchBindCardResult(Class<? extends Activity> activity) {
        handlerLoading(true);
        // Name of the auth type mapped from the origin evoke code, with StringX.empty() passed to
        // safeRun as the fallback.
        final String authType = ObjectX.safeRun(wbxBundle.getOriginEvokeCode().toAuthType(), Enum::name, StringX.empty());
        // In the forgot-password flow the literal "FORGETPASSWORD" is sent in place of the auth
        // type.
        final String replace = wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD ? "FORGETPASSWORD" : authType;
        getWePayApi().bindQueryResult(new BindQueryResultBO(mBindCardId, replace), bean -> {
            handlerLoading(false);
            if (MerchantStatus.SUCCESS == bean.getBindStatus()) {
                final WbxControllerActivityDelegate delegate;
                if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
                    WbxContext.getInstance().setReselectBindCard(true);
                    // The token returned by the query is copied into the evoke handed to the
                    // password setup steps.
                    final EvokeBO evokeBO = wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("token", bean.getToken())));
                    final EvokeCode originEvokeCode = wbxBundle.getOriginEvokeCode();
                    // The pushed steps run under ACCESS_SAFETY only when the flow began there. Any
                    // other origin, for example APP_PAY, gets CHECK_PASSWORD.
                    EvokeCode evokeCode = EvokeCode.ACCESS_SAFETY;
                    if (originEvokeCode != evokeCode) {
                        evokeCode = EvokeCode.CHECK_PASSWORD;
                    }
                    // The queue is trimmed with the current evoke code, then SETUP_PAY_PASSWORD
                    // and ACCESS_EVOKE_RESULT are pushed in that order.
                    delegate = wbxController.removeLeftLinkedQueueWithBusiness(wbxBundle.getEvokeCode()).pushBusiness(Arrays.asList(
                            EvokeCode.SETUP_PAY_PASSWORD,
                            EvokeCode.ACCESS_EVOKE_RESULT
                    ), evokeBO, evokeCode);
                } else {
                    final EvokeBO evokeBO = wbxBundle.getEvoke();
                    // The new bind card id goes into the current payment, and the plus BO and
                    // evoke are rebuilt by copying around it.
                    final CurrentPaymentBO currentPaymentBO = evokeBO.getPlusBO().getCurrentPaymentBO()
                            .copy(MapX.toMap(new Pair<>("bindCardId", bean.getBindCardId())));
                    final EvokePlusBO plusBO = evokeBO.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));
                    // Result label: this prefix, then the bank name, then the card type label.
                    final StringBuilder builder = new StringBuilder("你已添加");
                    builder.append(bean.getBankName()).append(bean.getCardType().getLabel());
                    final EvokeBO evoke = evokeBO.copy(MapX.toMap(
                            new Pair<>("plusBO", plusBO),
                            new Pair<>("cashCounterResultLabel", builder.toString())
                    ));
                    // The rebuilt evoke is also stored as the checkout counter evoke, and only the
                    // result page is pushed.
                    wbxBundle.updateCheckoutCounterEvoke(evoke);
                    delegate = wbxController.removeLeftLinkedQueueWithBusiness(wbxBundle.getEvokeCode()).pushBusiness(
                            EvokeCode.ACCESS_EVOKE_RESULT,
                            evoke
                    );
                }
                // Both branches assign delegate, so the next business is started exactly once.
                delegate.nextBusiness();
            } else {
                // Any bind status other than SUCCESS only shows a toast. Loading is already
                // cleared and no navigation happens.
                AndroidX.showToast(getContext(), "绑卡失败,请重新绑定");
            }
        }, this::handleFailure);
    }

    @Override
    public void onHttpSubmitBindCardData() {
        // The checks run in order: card empty, phone empty, phone format. The first failure shows
        // its toast and returns before loading is shown.
        if (TextUtils.isEmpty(mAddBankCardNumber)) {
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_hint_input_card_name));
            return;
        }

        if (TextUtils.isEmpty(mAddBankPhoneNumber)) {
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_hint_input_phone));
            return;
        }

        // The phone must be 11 characters and start with "1". A "1" followed by ten digits passes;
        // ten digits, or eleven starting with "2", fail.
        if (!(mAddBankPhoneNumber.startsWith("1") && mAddBankPhoneNumber.length() == 11)) {
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_fail_username_input));
            return;
        }

        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起添加银行卡请求");
        // Credit cards are allowed if the account supports credit, if the origin is own pay code,
        // app pay or card list, or if this is the forgot-password flow. The flag is sent and later
        // stored in the current payment.
        boolean allowCredit = wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO().isSupportCredit()
                || wbxBundle.getOriginEvokeCode() == EvokeCode.ACCESS_OWN_PAYCODE
                || wbxBundle.getOriginEvokeCode() == EvokeCode.APP_PAY
                || wbxBundle.getOriginEvokeCode() == EvokeCode.ACCESS_CARDlIST
                || wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD;
        // Each submit gets a fresh id from generateUniqueId and carries the device number from key
        // storage.
        getWePayApi().bindCardSubmit(new BindCardSubmitBO(mAddBankPhoneNumber, mAddBankCardNumber, CommonUtils.generateUniqueId(),
                CommonUtils.getKeyStorage().getDeviceNumber(), allowCredit), bean -> {
            handlerLoading(false);
            // A submit counts as accepted only when status is SUCCESS and bind status is PROCESS.
            if (bean.getStatus() == MerchantStatus.SUCCESS && MerchantStatus.PROCESS == bean.getBindStatus()) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "添加银行卡请求成功");
                mBindCardId = bean.getBindCardId();
                // needRedirect is compared case-insensitively with "true". In that case a web page
                // opens with request code 100 and the chain does not advance here.
                if (Boolean.TRUE.toString().equalsIgnoreCase(bean.getNeedRedirect())) {
                    Navigation.goWebPage((Activity) getContext(), bean.getBindCardRedirectUrl(), 100);
                    return;
                }
                DebugLogUtils.i("卡类型" + bean.getCardType());
                // Nested copies record the card id, number, phone, kaptcha id and allowCredit, set
                // bindCardCvv true only for credit cards, and mark the card UNBIND for the later
                // steps.
                final EvokePlusBO plusBO = wbxBundle.getEvoke().getPlusBO().copy(MapX.toMap(
                        new Pair<>("currentPaymentBO", wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(
                                new Pair<>("bindCardId", bean.getBindCardId()),
                                new Pair<>("bindCardBankNumber", mAddBankCardNumber),
                                new Pair<>("bindCardCvv", bean.getCardType() == CardType.CREDIT_CARD),
                                new Pair<>("allowCredit", allowCredit),
                                new Pair<>("kaptchaId", bean.getKaptchaId()),
                                new Pair<>("bindCardPhone", mAddBankPhoneNumber),
                                new Pair<>("bindCardStatus", BindCardStatus.UNBIND))))));
                wbxBundle.updateEvoke(wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("plusBO", plusBO))));
            } else if (ErrorCode.EJ0000518 == bean.getCode()) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "添加银行卡请求失败", null, null, MapX.toMap(new Pair<>("code", bean.getCode().name()), new Pair<>("cause", bean.getCause())));
                // 如果是处于忘记密码流程
                if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备提交找回密码业务");
                    // Here the card is recorded as BIND, without the card number or kaptcha id.
                    final EvokePlusBO plusBO = wbxBundle.getEvoke().getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO",
                            wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(
                                    new Pair<>("bindCardId", bean.getBindCardId()),
                                    new Pair<>("bindCardCvv", bean.getCardType() == CardType.CREDIT_CARD),
                                    new Pair<>("bindCardPhone", mAddBankPhoneNumber),
                                    new Pair<>("bindCardStatus", BindCardStatus.BIND))))));
                    wbxBundle.updateEvoke(wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("plusBO", plusBO))));
                } else {
                    postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                    return;
                }
            } else {
                // Any other outcome shows the server cause in an alert and returns without
                // advancing.
                postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                return;
            }
            // Reached only from the accepted non-redirect submit and the forgot-password EJ0000518
            // branch.
            wbxController.nextBusiness();
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "添加银行卡请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            handleFailure(failure);
        });
    }

    @Override
    public void setAddBankCardNumber(CharSequence text) {
        // Only space characters are removed, for example "6222 0000 1111" becomes "622200001111".
        // An empty or null input stores null.
        mAddBankCardNumber = !TextUtils.isEmpty(text) ? text.toString().replaceAll("[ ]", "") : null;
    }

    @Override
    public void setAddBankPhoneNumber(CharSequence text) {
        mAddBankPhoneNumber = !TextUtils.isEmpty(text) ? text.toString().replaceAll("[ ]", "") : null;
    }
}
