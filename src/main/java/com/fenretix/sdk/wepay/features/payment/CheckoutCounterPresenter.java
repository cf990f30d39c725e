/*
 * Drives a checkout screen's payment step: it picks the card to pay with, asks the server whether
 * that card needs an SMS captcha, sends the payment credential (password or a face photo), and
 * reports the result. All shared state lives in the immutable evoke object held by wbxBundle,
 * which each step rebuilds with copy() and stores back with updateEvoke(). A normal run first
 * loads the card list (onHttpSyncPaymentMethodListData), then checks the chosen card
 * (checkOwnPaycodePaymentStatus or onHttpQueryBindCardByTokenApi), then confirms
 * (onHttpCheckoutCounterConfirm), with onHttpCheckoutCounterKaptchConfirm as a follow-up when a
 * captcha is required. The face path (postScanFacePaymentPhoto) encodes the photo and sends it to
 * confirmation, password validation or silent-account rescind, chosen by the evoke code. Most
 * request methods take a Blocker and invoke it once the server has answered.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.sdk.wepay.domain.bean.PaymentResultBean;
import com.fenretix.sdk.wepay.domain.bean.QueryBindCardByTokenBean;
import com.fenretix.sdk.wepay.domain.bean.SubmitKaptchaBean;
import com.fenretix.sdk.wepay.domain.bo.CheckoutCounterBO;
import com.fenretix.sdk.wepay.domain.bo.KaptchaPaymentBO;
import com.fenretix.sdk.wepay.domain.bo.QueryBindCardBO;
import com.fenretix.sdk.wepay.domain.bo.SilenceRescindSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.ValidatePasswordBO;
import com.fenretix.sdk.wepay.domain.extentions.AmountX;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessDialog;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.PaymentMethodImpl;
import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.PaymentAccountBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * Keeps the selected card in a property delegate whose setter writes the card id into the evoke,
 * so the view and the request builders always read the same bindCardId. Requests are routed by
 * wbxBundle's evoke code to the wepay API, and results come back through onCallback, dialogs on
 * mViewAPI, or a new business chain pushed on wbxController.
 */
public class CheckoutCounterPresenter extends
        AbstractWbxMixinDelegatePresenter<CheckoutCounterApi> implements CheckoutCounterPresenterApi {

    /**
     * Only stored and returned by the setter and getter below; nothing in this class branches on
     * it.
     */
    private boolean initialized;

    /**
     * Comes from the view in onCreate. Every request callback below that animates the page uses
     * it, so those callbacks assume onCreate has already run past the isFinishing check.
     */
    private PaymentWindowLayoutDelegate mCheckoutCounterTopPaymentInfoDelegate;

    /**
     * Main-thread handler, built on first use. Background work in postScanFacePaymentPhoto posts
     * its UI updates through this handler.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));

    /**
     * Observer that runs on every setValue. It rebuilds currentPaymentBO, then plusBO, then the
     * evoke, with bindCardId set to the new card's id, or to "" when the card is null. It then
     * stores the rebuilt evoke, so a card change always reaches the request payloads.
     */
    private final Delegates<CardBean> mLastCardBeanDelegate = new Delegates<CardBean>(null, (oldValue, newValue) -> {
        CurrentPaymentBO currentPaymentBO = wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO()
                .copy(MapX.toMap(new Pair[]{new Pair<>("bindCardId", newValue != null ? newValue.getId() : "")}));
        EvokePlusBO plusBO = wbxBundle.getEvoke().getPlusBO()
                .copy(MapX.toMap(new Pair[]{new Pair<>("currentPaymentBO", currentPaymentBO)}));
        EvokeBO evoke = wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{new Pair<>("plusBO", plusBO)}));
        wbxBundle.updateEvoke(evoke);
    }) {
        // Getter that keeps the stored card in step with the current card list. It validates the
        // card on every read, not only when the card is set.
        @Override
        public CardBean getValue() {
            // Worked example: the stored card has id X, but the list is now [A (unusable), B
            // (usable)]. X is not found, so B is picked, written back, and bindCardId becomes B's
            // id. If no card is usable, null is stored and bindCardId becomes "".
            CardBean value = super.getValue();
            List<CardBean> cardList = wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO().getCardList();
            final CardBean current = value;
            // 每次获取数据时，都要在当前列表中查找是否存在，其目的是为了方便传入时默认选择指定的银行卡
            if (value == null || ListX.find(cardList, value_ -> value_.equals(current)) == null) {
                // The fallback is the first usable card in list order. The own-paycode override
                // below replaces it only when the cached card is in the list and usable.
                value = ListX.find(cardList, CardBean::isUsable);
                if (EvokeCode.ACCESS_OWN_PAYCODE == wbxBundle.getOriginEvokeCode()) {
                    // 每次启动付款码，都取原始的支付方式作为当前支付方式
                    final CardBean bean = ListX.find(cardList, value_ ->
                            value_.equals(WbxContext.getInstance().getCacheCardBean()));
                    if (bean != null && bean.isUsable()) {
                        value = bean;
                    }
                }
                // Writes back through the same delegate, which fires the observer above. Because
                // of this, a read that lands on the fallback also changes the evoke.
                getLastCardBeanDelegate(CheckoutCounterPresenter.this).setValue(value);
            }
            return value;
        }
    };


    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public Handler getUIHandler() {
        // The first call creates the main-looper handler through the Lazy.
        return mUIHandlerLazy.getValue();
    }

    @Override
    public void setLastUsedCardBean(CardBean bean) {
        // Fires the delegate observer, which copies the card id into the evoke's currentPaymentBO.
        mLastCardBeanDelegate.setValue(bean);
    }

    @Override
    public CardBean getLastUsedCardBean() {
        // Can return a different card than the one last set when that card has dropped out of the
        // list (see the delegate getter).
        return mLastCardBeanDelegate.getValue();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base presenter is already finishing the activity. In that case the
        // window delegate is never assigned.
        if (isFinishing()) {
            return;
        }
        mCheckoutCounterTopPaymentInfoDelegate = mViewAPI.getPaymentWindowLayoutDelegate();
        // 密码钱包发现上次启动的是面容支付，这次启动验证模式的时候，也要走面容验证
        if (wbxBundle.getEvokeCode() == EvokeCode.VALIDATE_PASSWORD) {
            final PayAuthTypeBizProxy validateType =
                    PayAuthTypeBizProxy.toEnum(WalletPay.getDefaultValidatePasswordType());
            // Picks the mode for password validation. FACE_SCAN wins, then FORCE_PAY_PASSWORD. Any
            // other mode is replaced by the wallet's default validate type. Example: a current
            // mode of PAY_PASSWORD becomes whatever WalletPay.getDefaultValidatePasswordType()
            // maps to.
            PayAuthTypeBizProxy newType = wbxBundle.getEvoke().getPayMode() ==
                    PayAuthTypeBizProxy.FORCE_PAY_PASSWORD
                    ? PayAuthTypeBizProxy.FORCE_PAY_PASSWORD : validateType;
            newType = wbxBundle.getEvoke().getPayMode() ==
                    PayAuthTypeBizProxy.FACE_SCAN
                    ?
                    PayAuthTypeBizProxy.FACE_SCAN : newType;
            final EvokeBO evoke = wbxBundle.getEvoke()
                    .copy(MapX.toMap(new Pair[]{new Pair<>("payMode", newType)}));
            wbxBundle.updateEvoke(evoke);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checks isInitialized first so that cleanup does not create a handler that was never
        // used. Pending posts are then removed before the Lazy is disposed.
        if (mUIHandlerLazy.isInitialized()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        mUIHandlerLazy.dispose();
    }

    /**
     * Returns false, and shows a toast, only when no card is selected and the evoke code is
     * something other than VALIDATE_PASSWORD or SILENCE_RESCIND. Otherwise it returns true.
     */
    @Override
    public boolean checkPreCheckoutCounterConfirm() {
        // 支持无须用卡的业务之一。例如：密码钱包，解除沉默账户
        if (getLastUsedCardBean() == null &&
                wbxBundle.getEvokeCode() != EvokeCode.VALIDATE_PASSWORD &&
                wbxBundle.getEvokeCode() != EvokeCode.SILENCE_RESCIND) {
            AndroidX.showToast(getContext(), R.string.wbx_sdk_please_bind_bank_card2, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    @Override
    public void checkOwnPaycodePaymentStatus(Consumer<CardBean> onNext) {
        // Runs either directly or after the card query. It reads the selected card again at that
        // moment, so it sees the copy that the query stored with its needKaptcha flag. It writes
        // payType (BALANCE for a balance card, otherwise BANK_CARD) and bindCardId into the evoke,
        // then hands the card to onNext.
        Blocker unlock = () -> {
            final CardBean bean = getLastUsedCardBean();
            final EvokeBO evoke = wbxBundle.getEvoke();
            final CurrentPaymentBO currentPaymentBO = evoke.getPlusBO().getCurrentPaymentBO()
                    .copy(MapX.toMap(new Pair[]{
                            new Pair<>("payType", bean != null &&
                                bean.getBankCardType() == CardType.BALANCE
                                ? PaymentModel.BALANCE : PaymentModel.BANK_CARD),
                            new Pair<>("bindCardId", bean != null ? bean.getId() : "")})
            );
            final EvokePlusBO plusBO = evoke.getPlusBO()
                    .copy(MapX.toMap(new Pair[]{new Pair<>("currentPaymentBO", currentPaymentBO)}));
            final List<Pair<String, ?>> paramList = new ArrayList<>(Collections.singletonList(
                    new Pair<>("plusBO", plusBO)
            ));
            if (bean != null && bean.getBankCardType() == CardType.BALANCE) {
                paramList.add(new Pair<>("payMode", evoke.getPayMode()));
                final PayAuthTypeBizProxy payMode = evoke.getPayMode();
                // For a balance card, a captcha mode (KAPTCHA_AUTH or NEED_KAPTCHA) is mapped back
                // to the evoke's origin pay mode. Any other mode is kept unchanged.
                final PayAuthTypeBizProxy oldPayMode = payMode == PayAuthTypeBizProxy.KAPTCHA_AUTH
                        || payMode == PayAuthTypeBizProxy.NEED_KAPTCHA
                        ? evoke.getOriginPayMode()
                        : payMode;
                paramList.add(new Pair<>("payMode", oldPayMode));
            }
            final EvokeBO newEvoke = evoke.copy(MapX.toMap(paramList.toArray(new Pair[]{})));
            wbxBundle.updateEvoke(newEvoke);
            ObjectX.safeRun(onNext, consumer -> consumer.accept(bean));
        };
        final CardBean bean = getLastUsedCardBean();
        // 如果用户选择的是空的情况时，不能调用后台接口
        if (bean == null) {
            // With no selected card, neither the evoke nor onNext is touched.
            return;
        }
        // 当查询到是密码钱包的时候可以直接跳过查询是否免密的请求
        if (bean.getBankCardType() == CardType.BALANCE) {
            unlock.block();
        } else {
            // For business codes outside allowQueryBindCardByToken, this call makes no request: it
            // stores the card and runs unlock at once.
            onHttpQueryBindCardByTokenApi(bean, unlock);
        }
    }

    @Override
    public void onHttpCheckoutCounterConfirm(Blocker b) {
        // KAPTCHA_AUTH is sent as it is. Every other mode is first mapped to its server-standard
        // form, and a mode with no mapping comes back as UNKNOWN, which is rejected just below.
        final PayAuthTypeBizProxy payMode = wbxBundle.getEvoke().getPayMode().equals(PayAuthTypeBizProxy.KAPTCHA_AUTH)
                ? wbxBundle.getEvoke().getPayMode()
                : wbxBundle.getEvoke().getPayMode().toWbxHttpServerStandardEnum();
        // 使用不支持的验证类型
        if (payMode == PayAuthTypeBizProxy.UNKNOWN) {
            // Fails fast without a request. Any loading indicator is cleared, and b is not invoked
            // on this path.
            handlerLoading(false);
            onCallback(Status.FAIL, "未指定支付认证方式");
            return;
        }
        handlerLoading(true);
        // 开始发起请求
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(),
                new StringBuilder("准备发起").append(getPointType()).toString());
        // The payload starts with the token, the selected card id, the pay type name and the pay
        // mode name. For non-captcha modes the credential is added under a mode-specific key in
        // the next step.
        CheckoutCounterBO bo = new CheckoutCounterBO(wbxBundle.getEvoke().getToken(),
                wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getBindCardId(),
                wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getPayType().name(), payMode.name(),
                StringX.empty());
        if (payMode != PayAuthTypeBizProxy.KAPTCHA_AUTH) {
            // For FACE_SCAN the stored "password" holds the base64 photo written by
            // postScanFacePaymentPhoto, and it is sent as facePhoto. Every other non-captcha mode
            // sends it as payPassWord.
            bo = bo.copy(MapX.toMap(new Pair[]{new Pair<>(payMode == PayAuthTypeBizProxy.FACE_SCAN
                            ? "facePhoto" : "payPassWord",
                    wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getPassword())}
                    )
            );
        }
        // The response is split by error code first and only then by status. The handled codes
        // 302, 312, 120 and 121 keep the activity open for the user to retry or change course, and
        // b is invoked after every branch.
        onHttpCheckoutCounterOperation(bo, bean -> {
            handlerLoading(false);
            // Credential rejected. The dialog's retry button reopens the same credential input.
            // The forget-password button starts a recovery chain.
            if (bean.getCode() == ErrorCode.EJ0000302) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())}));
                postShowAlertDialog(bean.getCause(), getContext().getString(R.string.wbx_sdk_retry_hint),
                        getContext().getString(R.string.wbx_sdk_forget_password_hint), alert2ChooseDialog -> {
                            alert2ChooseDialog.setOnCancleClickListener(v -> {
                                final PayAuthTypeBizProxy payAuthType = wbxBundle.getEvoke().getPayMode();
                                if (payAuthType == PayAuthTypeBizProxy.FACE_SCAN ||
                                        payAuthType == PayAuthTypeBizProxy.FORCE_FACE_SCAN) {
                                    // 启动面容识别
                                    mViewAPI.checkPermission(
                                            () -> mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutLeavePageAnimate(
                                                    false, null,
                                                    () -> {
                                                        // Before launching, checks that the context is a
                                                        // live activity. The liveness result returns to that
                                                        // activity's onActivityResult with request code 100.
                                                        Activity activity = ((Activity) getContext());
                                                        if (activity != null && !activity.isFinishing()) {
                                                            activity.startActivityForResult(
                                                                    new Intent(activity, WbxSilentLivenessDialog.class),
                                                                    100);
                                                        }
                                                    }));
                                } else {
                                    // 启动密码键盘
                                    mCheckoutCounterTopPaymentInfoDelegate.startPasswordKeyboardShowAnimate();
                                }
                            });
                            alert2ChooseDialog.setOnConfirmClickListener(v -> {
                                // The recovery chain is started with supportCredit forced to true
                                // and checkPwdType set to FORGET_PAYMENT_PASSWORD. nextBusiness()
                                // then moves to the first code in the list.
                                final PaymentAccountBO buyerAccountBO = wbxBundle.getEvoke().getPlusBO().
                                        getPaymentAccountBO().copy(MapX.toMap(new Pair[]{new Pair<>("supportCredit", Boolean.TRUE)}));
                                final EvokePlusBO plusBO = wbxBundle.getEvoke().
                                        getPlusBO().copy(MapX.toMap(new Pair[]{new Pair<>("paymentAccountBO", buyerAccountBO)}));
                                final EvokeBO newEvoke = wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{
                                        new Pair<>("plusBO", plusBO),
                                        new Pair<>("checkPwdType", CheckPasswordType.FORGET_PAYMENT_PASSWORD)}));
                                wbxController.pushBusiness(Arrays.asList(EvokeCode.FIND_PAY_PASSWORD, EvokeCode.ADD_BANK_CARD,
                                        EvokeCode.CHECK_SMS, EvokeCode.SETUP_PAY_PASSWORD, EvokeCode.ACCESS_EVOKE_RESULT),
                                        newEvoke).nextBusiness();
                            });
                        });
            } else if (bean.getCode() == ErrorCode.EJ0000312) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())}));
                // Face not recognised. The server cause is shown in a retry dialog, with false as
                // its first argument.
                mViewAPI.showTryAgainScanFaceDialog(false,
                        getContext().getString(R.string.wbx_sdk_text_sensetime_not_recognize_you),
                        bean.getCause());
            } else if (bean.getCode() == ErrorCode.EJ0000120) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())}));
                // Single-button dialog. Confirming brings the page back, and reopens the keyboard
                // only when this request was sent with PAY_PASSWORD, so face modes get no
                // keyboard.
                postShowAlertDialog(bean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure),
                        alert2ChooseDialog -> {
                            alert2ChooseDialog.setOnConfirmClickListener(v -> {
                                mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutEnterPageAnimate(
                                        () -> {
                                            if (payMode == PayAuthTypeBizProxy.PAY_PASSWORD) {
                                                // 启动密码键盘
                                                mCheckoutCounterTopPaymentInfoDelegate.
                                                        startPasswordKeyboardShowAnimate();
                                            }
                                        }, null);
                            });
                        });
            } else if (bean.getCode() == ErrorCode.EJ0000121) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("cause", bean.getCause()), new Pair<>("code", bean.getCode())}));
                // Two-button dialog. Its cancel button returns to the payment page, like the 120
                // case. Its confirm button goes to card binding.
                postShowAlertDialog(bean.getCause(),
                        getContext().getString(R.string.wbx_sdk_sure), getContext().getString(R.string.wbx_sdk_text_bind_bank_card_hint),
                        alert2ChooseDialog -> {
                            alert2ChooseDialog.setOnCancleClickListener(v -> {
                                mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutEnterPageAnimate(
                                        () -> {
                                            if (payMode == PayAuthTypeBizProxy.PAY_PASSWORD) {
                                                // 启动密码键盘
                                                mCheckoutCounterTopPaymentInfoDelegate.
                                                        startPasswordKeyboardShowAnimate();
                                            }
                                        }, null);
                            });
                            alert2ChooseDialog.setOnConfirmClickListener(v -> {
                                // Passes true, so binding starts with requestId "121" and
                                // supportCredit true (see postBindNewBankCard).
                                postBindNewBankCard(true);
                            });
                        });
            } else {
                // 支付成功，当需要继续输入短信验证码时
                if (bean.getStatus() == MerchantStatus.SUCCESS &&
                        bean.getResultStatus() == StatusBizProxy.NEED_KAPTCHA &&
                        bean.getPayAuthType() == PayAuthTypeBizProxy.KAPTCHA_AUTH) {
                    // The server accepted the payment but asks for an SMS captcha. The mode
                    // becomes NEED_KAPTCHA and the activity stays open, so the captcha can then be
                    // submitted through onHttpCheckoutCounterKaptchConfirm.
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "成功",
                            MapX.toMap(new Pair[]{new Pair<>("status", bean.getStatus())}));
                    wbxBundle.updateEvoke(wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{
                            new Pair<>("payMode", PayAuthTypeBizProxy.NEED_KAPTCHA)
                    })));
                } else {
                    StatusBizProxy resultStatus;
                    // A captcha-mode answer that does not ask for a captcha is reported with the
                    // server's result status and logged as a failure, even when the merchant
                    // status is SUCCESS.
                    if (bean.getPayAuthType() == PayAuthTypeBizProxy.KAPTCHA_AUTH &&
                            bean.getResultStatus() != StatusBizProxy.NEED_KAPTCHA) {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(),
                                getPointType() + "失败",
                                MapX.toMap(new Pair[]{new Pair<>("status", bean.getStatus())}));
                        resultStatus = bean.getResultStatus();
                    } else if (bean.getStatus() != MerchantStatus.SUCCESS) {
                        // A non-success merchant status is mapped to a status proxy. The branch
                        // below is the plain success case.
                        resultStatus = bean.getStatus().toStatusProxy();
                    } else {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(),
                                getPointType() + "成功",
                                MapX.toMap(new Pair[]{new Pair<>("status", bean.getStatus())}));
                        resultStatus = bean.getResultStatus();
                    }
                    // The terminal result. The message passed along is StringX.or of the error
                    // message and the cause, and the activity is closed right after.
                    onCallback(resultStatus.toStatus(), StringX.or(bean.getErrorMessage(), bean.getCause()));
                    ((Activity) getContext()).finish();
                }
            }
            // Runs after every branch, including the ones that leave a dialog open, so the
            // caller's lock never depends on what the user does next.
            ObjectX.safeRun(b, Blocker::block);
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                    MapX.toMap(new Pair[]{new Pair<>("cause", failure.getCause())}));
            // On a transport or API failure, the failure is handled first. The page is then
            // animated back in so the user can try again before b is invoked.
            handleFailure(failure);
            mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutEnterPageAnimate(null, null);
            ObjectX.safeRun(b, Blocker::block);
        });
    }

    @Override
    public void onHttpCheckoutCounterKaptchConfirm(Blocker unlock) {
        // Turns loading on before sending the captcha. The success callback turns it off; the
        // failure callback leaves it to handleFailure.
        handlerLoading(true);
        // The second constructor argument is the value held in currentPaymentBO.password. Routing
        // by business code is done in onHttpCheckoutCounterOperationSubmitKaptcha.
        onHttpCheckoutCounterOperationSubmitKaptcha(new KaptchaPaymentBO(wbxBundle.getEvoke().getToken(),
                        wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getPassword()),
                bean -> {
                    handlerLoading(false);
                    // Logged as success on any server answer. The real outcome travels in
                    // getPayStatus().
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "成功",
                            MapX.toMap(new Pair[]{new Pair<>("status", bean.getStatus())}));
                    onCallback(bean.getPayStatus(), StringX.or(bean.getErrorMessage(), bean.getCause()));
                    ObjectX.safeRun(unlock, Blocker::block);
                    ((Activity) getContext()).finish();
                }, failure -> {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getPointType() + "失败", null, null,
                            MapX.toMap(new Pair[]{new Pair<>("cause", failure.getCause())}));
                    handleFailure(failure);
                    ObjectX.safeRun(unlock, Blocker::block);
                });
    }

    @Override
    public void onHttpQueryBindCardByTokenApi(CardBean currentCardBiz, Blocker h) {
        // Adapter that ignores the query result and invokes h only when the inner call reaches its
        // consumer. It is not invoked on a request failure.
        onHttpQueryBindCardByTokenApi(currentCardBiz, queryBindCardByTokenBean -> ObjectX.safeRun(h, Blocker::block));
    }

    @Override
    public void onHttpQueryBindCardByTokenApi(CardBean currentCardBiz, Consumer<QueryBindCardByTokenBean> bee) {
        // The query runs only for the five origin codes in allowQueryBindCardByToken. Any other
        // flow skips the network.
        if (allowQueryBindCardByToken()) {
            this.postWePayApi(wepayApi -> {
                        handlerLoading(true);
                        QueryBindCardBO queryBindCardBO = new QueryBindCardBO(wbxBundle.getEvoke().getToken(), currentCardBiz.getId());
                        wepayApi.queryBindCardByToken(queryBindCardBO, bean -> {
                            handlerLoading(false);
                            EvokeBO evoke = wbxBundle.getEvoke();
                            PayAuthTypeBizProxy payMode = evoke.getPayMode();
                            // A card that needs a captcha forces KAPTCHA_AUTH. A card that does
                            // not need one clears any leftover captcha mode back to the origin pay
                            // mode. Example: the mode is NEED_KAPTCHA and the card needs no
                            // captcha, so the mode becomes getOriginPayMode().
                            if (bean.isNeedKaptcha()) {
                                payMode = PayAuthTypeBizProxy.KAPTCHA_AUTH;
                            } else if (payMode == PayAuthTypeBizProxy.KAPTCHA_AUTH || payMode == PayAuthTypeBizProxy.NEED_KAPTCHA) {
                                payMode = evoke.getOriginPayMode();
                            }
                            evoke = evoke.copy(MapX.toMap(new Pair[]{
                                    new Pair<>("payMode", payMode)
                            }));
                            wbxBundle.updateEvoke(evoke);
                            // Stores a copy of the card carrying needKaptcha. This also fires the
                            // delegate observer, so bindCardId follows the queried card.
                            setLastUsedCardBean(currentCardBiz.copy(
                                    MapX.toMap(new Pair[]{new Pair<>("needKaptcha", Boolean.valueOf(bean.isNeedKaptcha()))}))
                            );
                            ObjectX.safeRun(bee, h -> h.accept(bean));
                        }, this::handleFailure);
                    }
            );
        } else {
            // With no query, the card is stored unchanged and bee receives null. Consumers must
            // accept a null result, as the one in onHttpSyncPaymentMethodListData does.
            setLastUsedCardBean(currentCardBiz);
            ObjectX.safeRun(bee, h -> h.accept(null));
        }
    }

    @Override
    public void postBindNewBankCard(boolean isSupportCredit_) {
        boolean isSupportCredit = false;
        // Credit is enabled when the caller asks for it or the origin flow is APP_PAY.
        if (wbxBundle.getOriginEvokeCode() == EvokeCode.APP_PAY || isSupportCredit_) {
            isSupportCredit = true;
        }
        // "121" is used when credit is enabled, otherwise "100". Example: origin TRANSFER with the
        // argument false gives "100".
        String requestId = "100";
        if (isSupportCredit) {
            requestId = "121";
        }
        // An account that already supports credit keeps it, even when this call did not request
        // it. Example: argument false with supportCredit already true stays true.
        final boolean supportCredit = isSupportCredit
                || wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO().isSupportCredit();
        PaymentAccountBO bo = wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO()
                .copy(MapX.toMap(new Pair[]{new Pair<>("supportCredit", Boolean.valueOf(supportCredit))}));
        EvokePlusBO plusBO = wbxBundle.getEvoke().getPlusBO().copy(
                MapX.toMap(new Pair[]{new Pair<>("paymentAccountBO", bo)})
        );
        final EvokeBO evokeBO = wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{
                new Pair<>("checkPwdType", CheckPasswordType.BIND_BANK_CARD),
                new Pair<>("requestId", requestId),
                new Pair<>("plusBO", plusBO)
        }));
        // The business chain replaces the current step. nextBusiness() starts CHECK_PASSWORD with
        // the prepared evoke.
        wbxController.pushBusiness(Arrays.asList(EvokeCode.CHECK_PASSWORD, EvokeCode.ADD_BANK_CARD,
                EvokeCode.CHECK_SMS, EvokeCode.ACCESS_EVOKE_RESULT), evokeBO).nextBusiness();
    }

    @Override
    public void postScanFacePaymentPhoto(String photoData) {
        // photoData is a file path. A missing file shows the retry dialog and sends no request.
        if (!new File(photoData).exists()) {
            mViewAPI.showTryAgainScanFaceDialog(false,
                    getContext().getString(R.string.wbx_sdk_text_not_found_sensetime_photo_data), null);
            return;
        }
        handlerLoading(true);
        // The encoding runs as a task on one handler. The second handler's runnable blocks in
        // get() until that task finishes, so the result is read in order.
        final FutureTask<String> covertBase64Task = new FutureTask<>(() -> ImageUtil.imageToBase64(photoData));
        WbxContext.getInstance().getEhkTaskHandler().post(covertBase64Task);
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {
                final String base64 = covertBase64Task.get();
                // An empty encoding result is treated like a missing photo. The dialog goes
                // through the main-thread handler because this code runs on the loader handler's
                // thread.
                if (TextUtils.isEmpty(base64)) {
                    mUIHandlerLazy.getValue().post(() -> mViewAPI.showTryAgainScanFaceDialog(false,
                            getContext().getString(R.string.wbx_sdk_text_not_found_sensetime_photo_data), null));
                    return;
                }
                final CardBean bean = getLastUsedCardBean();
                // Cash-counter businesses also refresh payType and bindCardId from the selected
                // card. The other businesses only store the base64 photo as the password.
                final CurrentPaymentBO currentPaymentBO = wbxBundle.getEvokeCode().isCashCounterBiz() ?
                        wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO()
                                .copy(MapX.toMap(new Pair[]{
                                        new Pair<>("password", base64),
                                        new Pair<>("payType", bean != null &&
                                                bean.getBankCardType() == CardType.BALANCE
                                                ? PaymentModel.BALANCE : PaymentModel.BANK_CARD),
                                        new Pair<>("bindCardId", bean != null ? bean.getId() : "")
                                }))
                        :
                        wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().copy(
                                MapX.toMap(new Pair[]{new Pair<>("password", base64)})
                        );
                final EvokePlusBO plusBO = wbxBundle.getEvoke().getPlusBO()
                        .copy(MapX.toMap(new Pair[]{new Pair<>("currentPaymentBO", currentPaymentBO)}));
                final EvokeBO evoke = wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{new Pair<>("plusBO", plusBO)}));
                wbxBundle.updateEvoke(evoke);
                wbxBundle.updateEvoke(evoke);
                // The request method is chosen by evoke code and called from the loader handler's
                // thread. Confirmation and validation get empty Blockers.
                if (wbxBundle.getEvokeCode().isCashCounterBiz()) {
                    onHttpCheckoutCounterConfirm(() -> {
                    });
                } else if (wbxBundle.getEvokeCode() == EvokeCode.VALIDATE_PASSWORD) {
                    onHttpValidatePaymentPassword(() -> {
                    });
                } else if (wbxBundle.getEvokeCode() == EvokeCode.SILENCE_RESCIND) {
                    onHttpSilenceRescindSubmit();
                } else {
                    covertBase64Task.cancel(true);
                    // 如果走到这里说明启动了未知的业务
                    mUIHandlerLazy.getValue().post(() -> {
                        onCallback(Status.FAIL, "启动业务码错误");
                        ((Activity) getContext()).finish();
                    });
                }
            } catch (Exception e) {
                // Any error while waiting for or using the encoded photo ends in the retry dialog,
                // the same one shown for a missing file.
                covertBase64Task.cancel(true);
                e.printStackTrace();
                mUIHandlerLazy.getValue().post(() -> mViewAPI.showTryAgainScanFaceDialog(false,
                        getContext().getString(R.string.wbx_sdk_text_not_found_sensetime_photo_data), null));
            }
        });
    }

    @Override
    public void onHttpSyncPaymentMethodListData(PayAuthTypeBizProxy paymentAuthType, boolean isPreSelect,
                                                boolean hasCredit, Blocker unlock) {
        // Builds the card-list fetcher from the token, the current balance, the requested auth
        // type and the hosting activity. The fetcher then returns the list, the balance and the
        // credit flag.
        PaymentMethodImpl paymentMethodImpl = new PaymentMethodImpl(wbxBundle.getEvoke().getToken(),
                wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO().getBalance(),
                paymentAuthType,
                (Activity) getContext(),
                true, hasCredit);
        paymentMethodImpl.onFetch((cardList, balance, supportCredit) -> {
            // The account is rebuilt with the new list, the raw balance and its parsed amount,
            // plus the credit flag, before any card is chosen.
            PaymentAccountBO bo = wbxBundle.getEvoke().getPlusBO().getPaymentAccountBO().copy(MapX.toMap(new Pair[]{
                    new Pair<>("cardList", cardList),
                    new Pair<>("balance", balance),
                    new Pair<>("balanceValue", AmountX.toAmount(balance)),
                    new Pair<>("supportCredit", supportCredit)
            }));
            EvokeBO evoke = wbxBundle.getEvoke();
            List<Pair<String, ?>> plusBOList = new ArrayList<>(Collections.singletonList(
                    new Pair<>("paymentAccountBO", bo)
            ));
            // Looks for the card whose id matches the evoke's current bindCardId.
            CardBean lastUsedCard = ListX.find(cardList, value -> {
                return value.getId().equals(
                        evoke.getPlusBO().getCurrentPaymentBO().getBindCardId());
            });
            // 给默认指定的银行卡赋值
            if (isPreSelect || lastUsedCard == null || !lastUsedCard.isUsable()) {
                lastUsedCard = ListX.find(cardList, CardBean::isUsable);
                final List<Pair<String, ?>> paymentList = Arrays.asList(
                        lastUsedCard == null
                                ? new Pair<String, Object>("payType", PaymentModel.ALL)
                                : new Pair<String, Object>("payType",
                                lastUsedCard.getBankCardType() == CardType.BALANCE
                                        ? PaymentModel.BALANCE
                                        : PaymentModel.BANK_CARD),
                        new Pair<String, Object>("bindCardId", lastUsedCard != null ? lastUsedCard.getId() : "")
                );
                final CurrentPaymentBO currentPaymentBO = evoke.getPlusBO().getCurrentPaymentBO()
                        .copy(MapX.toMap(paymentList.toArray(new Pair[]{})));
                plusBOList.add(new Pair<>("currentPaymentBO", currentPaymentBO));
            }
            final EvokePlusBO plusBO = evoke.getPlusBO().copy(MapX.toMap(plusBOList.toArray(new Pair[]{})));
            final EvokeBO newEvoke = evoke.copy(MapX.toMap(new Pair[]{
                    new Pair<>("plusBO", plusBO)})
            );
            // The evoke is stored before the view is updated. This matters because the later steps
            // read the card back through getLastUsedCardBean.
            wbxBundle.updateEvoke(newEvoke);
            // With no chosen card, or one of UNKNOWN type, neither the layout nor the label is
            // updated and unlock is not invoked.
            if (lastUsedCard != null) {
                if (lastUsedCard.getBankCardType() == CardType.BALANCE) {
                    // A balance card needs no captcha check. The pay mode is set to the requested
                    // type only in the layout callback.
                    mCheckoutCounterTopPaymentInfoDelegate.postVisibleLayoutByPayAuthType(paymentAuthType, () -> {
                        wbxBundle.updateEvoke(wbxBundle.getEvoke().copy(
                                MapX.toMap(new Pair[]{new Pair<>("payMode", paymentAuthType)})
                        ));
                    });
                    setLastUsedCardBean(lastUsedCard);
                    // Re-reads the current card so the label reflects the card the delegate
                    // holds after it is set above.
                    mCheckoutCounterTopPaymentInfoDelegate.postUpdatePaymentMethodLabel(getLastUsedCardBean());
                    ObjectX.safeRun(unlock, Blocker::block);
                } else if (lastUsedCard.getBankCardType() != CardType.UNKNOWN) {
                    // A bank card is checked first. When a captcha is needed, the layout follows
                    // the mode the query set (KAPTCHA_AUTH). Otherwise the requested auth type is
                    // applied as for a balance card.
                    onHttpQueryBindCardByTokenApi(lastUsedCard, queryBindCardByTokenBean -> {
                        if (queryBindCardByTokenBean != null && queryBindCardByTokenBean.isNeedKaptcha()) {
                            mCheckoutCounterTopPaymentInfoDelegate.postVisibleLayoutByPayAuthType(
                                    wbxBundle.getEvoke().getPayMode(), null);
                        } else {
                            mCheckoutCounterTopPaymentInfoDelegate.postVisibleLayoutByPayAuthType(paymentAuthType, () -> {
                                wbxBundle.updateEvoke(wbxBundle.getEvoke().copy(
                                        MapX.toMap(new Pair[]{new Pair<>("payMode", paymentAuthType)})
                                ));
                            });
                        }
                        mCheckoutCounterTopPaymentInfoDelegate.postUpdatePaymentMethodLabel(getLastUsedCardBean());
                        ObjectX.safeRun(unlock, Blocker::block);
                    });
                }
            }
        }, this::handleFailure);
    }

    @Override
    public void onHttpValidatePaymentPassword(Blocker unlock) {
        // Only the mapped mode is checked here. Unlike checkout confirmation, KAPTCHA_AUTH gets no
        // special case.
        final PayAuthTypeBizProxy payAuthType = wbxBundle.getEvoke().getPayMode().toWbxHttpServerStandardEnum();
        // 使用不支持的验证类型
        if (payAuthType == PayAuthTypeBizProxy.UNKNOWN) {
            handlerLoading(false);
            onCallback(Status.FAIL, "未指定支付认证方式");
            return;
        }
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起确认密码验证token请求");
        handlerLoading(true);
        final String password = wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getPassword();
        // The credential goes under payPassWord only for PAY_PASSWORD. Every other accepted mode
        // sends it as facePhoto.
        ValidatePasswordBO bo = new ValidatePasswordBO(
                wbxBundle.getEvoke().getToken(),
                StringX.empty(),
                payAuthType.name(), StringX.empty()).copy(MapX.toMap(new Pair[]{new Pair<>(payAuthType ==
                        PayAuthTypeBizProxy.PAY_PASSWORD
                        ? "payPassWord" : "facePhoto", password)}));
        // unlock.block() is called directly in both callbacks, so callers must pass a non-null
        // Blocker. postScanFacePaymentPhoto passes an empty one.
        getWePayApi().validateForMerchant(bo, bean -> {
            handlerLoading(false);
            if (bean.getCode() == ErrorCode.EJ0000302) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "确认密码验证token请求失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("code", bean.getCode()), new Pair<>("cause", bean.getCause())}));
                // Only the forget-password button gets a listener here. It starts the same
                // recovery chain as checkout confirmation.
                postShowAlertDialog(bean.getCause(), getContext().getString(R.string.wbx_sdk_retry_hint),
                        getContext().getString(R.string.wbx_sdk_forget_password_hint),
                        alert2ChooseDialog -> alert2ChooseDialog.setOnConfirmClickListener(v -> {
                            final PaymentAccountBO buyerAccountBO = wbxBundle.getEvoke().getPlusBO().
                                    getPaymentAccountBO().copy(MapX.toMap(new Pair[]{new Pair<>("supportCredit", Boolean.TRUE)}));
                            final EvokePlusBO plusBO = wbxBundle.getEvoke().
                                    getPlusBO().copy(MapX.toMap(new Pair[]{new Pair<>("paymentAccountBO", buyerAccountBO)}));
                            final EvokeBO newEvoke = wbxBundle.getEvoke().copy(MapX.toMap(new Pair[]{
                                    new Pair<>("plusBO", plusBO),
                                    new Pair<>("checkPwdType", CheckPasswordType.FORGET_PAYMENT_PASSWORD)}));
                            wbxController.pushBusiness(Arrays.asList(EvokeCode.FIND_PAY_PASSWORD, EvokeCode.ADD_BANK_CARD,
                                    EvokeCode.CHECK_SMS, EvokeCode.SETUP_PAY_PASSWORD,
                                    EvokeCode.ACCESS_EVOKE_RESULT),
                                    newEvoke).nextBusiness();
                        }));
            } else if (bean.getCode() == ErrorCode.EJ0000312) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "确认密码验证token请求失败", null, null,
                        MapX.toMap(new Pair[]{new Pair<>("code", bean.getCode()), new Pair<>("cause", bean.getCause())}));
                mViewAPI.showTryAgainScanFaceDialog(false,
                        getContext().getString(R.string.wbx_sdk_text_sensetime_not_recognize_you),
                        bean.getCause());
            } else {
                // Every code except 302 and 312 ends the screen. SUCCESS reports success with an
                // empty message; any other status reports the server cause.
                if (bean.getStatus() == MerchantStatus.SUCCESS) {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "确认密码验证token请求成功");
                    onCallback(Status.SUCCESS, "");
                } else {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "确认密码验证token请求失败", null, null,
                            MapX.toMap(new Pair[]{new Pair<>("orderStatus", bean.getOrderStatus()),
                                    new Pair<>("code", bean.getCode()), new Pair<>("cause",
                                            bean.getCause())}));
                    onCallback(Status.FAIL, bean.getCause());
                }
                ((Activity) getContext()).finish();
            }
            unlock.block();
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "确认密码验证token请求失败", null, null,
                    MapX.toMap(new Pair[]{new Pair<>("cause", failure.getCause())}));
            // On a request failure the page is shown again, so the user stays on the screen and
            // can retry.
            mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutEnterPageAnimate(null, null);
            handleFailure(failure);
            unlock.block();
        });
    }

    @Override
    public void onHttpSilenceRescindSubmit() {
        final PayAuthTypeBizProxy payAuthType = wbxBundle.getEvoke().getPayMode().toWbxHttpServerStandardEnum();
        // Only FORCE_PAY_PASSWORD or FACE_SCAN is accepted after mapping. Any other mode fails at
        // once, without a request.
        if (payAuthType != PayAuthTypeBizProxy.FORCE_PAY_PASSWORD &&
                payAuthType != PayAuthTypeBizProxy.FACE_SCAN) {
            handlerLoading(false);
            onCallback(Status.FAIL, "解除沉默账户只能使用人像");
            return;
        }
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起解除沉默账户请求");
        handlerLoading(true);
        final String password = wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getPassword();
        // The stored password here is the base64 face photo, sent with the "jpg" label.
        SilenceRescindSubmitBO bo = new SilenceRescindSubmitBO(
                wbxBundle.getEvoke().getToken(), password, "jpg");
        getWePayApi().silenceRescindSubmit(bo, bean -> {
            handlerLoading(false);
            try {
                // isNull is true both for missing keys and for JSON null, so either case reads as
                // "".
                final String status = !bean.isNull("status") ? bean.getString("status") : "";
                final String orderStatus = !bean.isNull("orderStatus") ? bean.getString("orderStatus") : "";
                final String code = !bean.isNull("code") ? bean.getString("code") : "";
                final String cause = !bean.isNull("cause") ? bean.getString("cause") : "";
                // Success needs both status and orderStatus equal to SUCCESS, ignoring case. A
                // SUCCESS status with any other orderStatus goes to the failure branch.
                if ("SUCCESS".equalsIgnoreCase(status) &&
                        "SUCCESS".equalsIgnoreCase(orderStatus)) {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解除沉默账户请求成功");
                    onCallback(Status.SUCCESS, "");
                    ((Activity) getContext()).finish();
                } else {
                    // The code string is compared with the enum constant's name. On a match the
                    // retry dialog opens, with true as its first argument, and the activity stays
                    // open.
                    if (ErrorCode.EJ0000312.name().equalsIgnoreCase(code)) {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解除沉默账户请求失败", null, null,
                                MapX.toMap(new Pair[]{new Pair<>("code", code), new Pair<>("cause", cause)}));
                        mViewAPI.showTryAgainScanFaceDialog(true,
                                getContext().getString(R.string.wbx_sdk_text_sensetime_not_recognize_you),
                                cause);
                    } else {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解除沉默账户请求失败", null, null,
                                MapX.toMap(new Pair[]{new Pair<>("code", code), new Pair<>("cause", cause)}));
                        onCallback(Status.FAIL, cause);
                        ((Activity) getContext()).finish();
                    }
                }
            } catch (JSONException e) {
                // When parsing throws, the exception is only printed. No callback runs and the
                // activity stays open.
                e.printStackTrace();
            }
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解除沉默账户请求失败", null, null,
                    MapX.toMap(new Pair[]{new Pair<>("cause", failure.getCause())}));
            mCheckoutCounterTopPaymentInfoDelegate.startWindowLayoutEnterPageAnimate(null, null);
            handleFailure(failure);
        });
    }

    private boolean allowQueryBindCardByToken() {
        // This checks the origin evoke code, not the current one, so a flow pushed from one of
        // these five keeps the card query.
        final EvokeCode evokeCode = wbxBundle.getOriginEvokeCode();
        return evokeCode == EvokeCode.RECHARGE
                || evokeCode == EvokeCode.TRANSFER
                || evokeCode == EvokeCode.REDPACKET
                || evokeCode == EvokeCode.APP_PAY
                || evokeCode == EvokeCode.ONLINEPAY;
    }

    public static Delegates<CardBean> getLastCardBeanDelegate(CheckoutCounterPresenter owner) {
        // Gives the delegate's own anonymous subclass a way to reach its owner's field, which is
        // the same delegate object.
        return owner.mLastCardBeanDelegate;
    }

    private String getPointType() {
        // Returns a fixed label for each business code, added to tracking event names. Codes not
        // listed here, such as VALIDATE_PASSWORD, get the fallback label.
        if (wbxBundle.getEvokeCode() == EvokeCode.RECHARGE) {
            return "充值请求";
        } else if (wbxBundle.getEvokeCode() == EvokeCode.TRANSFER) {
            return "转账请求";
        } else if (wbxBundle.getEvokeCode() == EvokeCode.WITHHOLDING) {
            return "提现请求";
        } else if (wbxBundle.getEvokeCode() == EvokeCode.REDPACKET) {
            return "红包请求";
        } else if (wbxBundle.getEvokeCode() == EvokeCode.ONLINEPAY) {
            return "订单支付请求";
        } else if (wbxBundle.getEvokeCode() == EvokeCode.APP_PAY) {
            return "服务号支付请求";
        }
        return "未找到相关业务";
    }

    private void onHttpCheckoutCounterOperation(CheckoutCounterBO bo, Consumer<PaymentResultBean> consumer,
                                                Consumer<Failure> errorConsumer) {
        // RECHARGE and WITHHOLDING send an empty paymentModel, while the other four send the
        // payload as built. Any other code reports NotFoundBusinessIDError to errorConsumer at
        // once.
        if (wbxBundle.getEvokeCode() == EvokeCode.RECHARGE) {
            getWePayApi().deposit(bo.copy(MapX.toMap(new Pair[]{new Pair<>("paymentModel", StringX.empty())})),
                    consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.TRANSFER) {
            getWePayApi().transfer(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.WITHHOLDING) {
            getWePayApi().withdraw(bo.copy(MapX.toMap(new Pair[]{new Pair<>("paymentModel", StringX.empty())})),
                    consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.REDPACKET) {
            getWePayApi().redEnvelope(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.ONLINEPAY) {
            getWePayApi().onlinePayConfirm(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.APP_PAY) {
            getWePayApi().onAppPayConfirm(bo, consumer, errorConsumer);
        } else {
            errorConsumer.accept(new Failure.NotFoundBusinessIDError());
        }
    }


    private void onHttpCheckoutCounterOperationSubmitKaptcha(KaptchaPaymentBO bo, Consumer<SubmitKaptchaBean> consumer,
                                                             Consumer<Failure> errorConsumer) {
        // Only four businesses have a captcha submit. WITHHOLDING and ONLINEPAY reach the else
        // branch and fail with NotFoundBusinessIDError.
        if (wbxBundle.getEvokeCode() == EvokeCode.RECHARGE) {
            getWePayApi().rechargeSubmitKaptcha(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.TRANSFER) {
            getWePayApi().transferSubmitKaptcha(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.REDPACKET) {
            getWePayApi().redpacketSubmitKaptcha(bo, consumer, errorConsumer);
        } else if (wbxBundle.getEvokeCode() == EvokeCode.APP_PAY) {
            getWePayApi().apppaySubmitKaptcha(bo, consumer, errorConsumer);
        } else {
            errorConsumer.accept(new Failure.NotFoundBusinessIDError());
        }
    }
}
