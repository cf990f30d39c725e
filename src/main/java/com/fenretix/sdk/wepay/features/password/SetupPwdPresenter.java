/*
 * Submits a new payment password through one of three backend requests, chosen by the evoke's
 * check-password type (modify, forget, or anything else as first-time setup), and routes the
 * business controller on success. The view first stores the digits with setPassword.
 * onHttpPayPassword then sends them, clears mPassword on every response and releases the caller's
 * Blocker. When the view enables agreements, onCreate defers filling the agreement UI and opens a
 * confirmation page for each unconfirmed agreement. The shake animator is kept in a field so a
 * running shake is not restarted and onDestroy can cancel it.
 */
package com.fenretix.sdk.wepay.features.password;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.BusinessNode;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;

import java.util.List;

public class SetupPwdPresenter extends AbstractWbxMixinDelegatePresenter<SetupPwdApi> implements SetupPwdPresenterApi {

    /**
     * Written by setPassword and read by onHttpPayPassword; both response callbacks reset it to
     * null, so a repeat submit without a new setPassword sends null.
     */
    private String mPassword;
    private ObjectAnimator showAgreementShakeAnimation;

    /**
     * Uses the same three-way branch as onHttpPasswordOperation, so the tracking labels built from
     * this name always match the request that was actually sent.
     */
    private String getEventName() {
        if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.MODIFY_PAYMENT_PASSWORD) {
            return "修改交易密码请求";
        } else if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
            return "忘记交易密码请求";
        } else {
            return "设置交易密码请求";
        }
    }

    private void onHttpForgetPaymentPassword(String password, Consumer<CheckPasswordBean> success, Consumer<Failure> failure) {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起" + getEventName());
        getWePayApi()
                .setPayPassWordForForgetPassword(
                        PasswordBO.forgetPassword(wbxBundle.getEvoke().getToken(), password),
                        success, failure);
    }

    private void onHttpModifyPaymentPassword(String password, Consumer<CheckPasswordBean> success, Consumer<Failure> failure) {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起" + getEventName());
        // The modify request needs the old password, which an earlier step must have stored on the
        // current payment BO; modifyPassword takes the new password first and the original second.
        String originPassword = wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getOriginPassword();
        getWePayApi()
                .setPayPassWordValidOriginal(
                        PasswordBO.modifyPassword(password, originPassword),
                        success, failure);
    }

    /**
     * Dispatch rule: MODIFY goes to the endpoint that validates the original password, FORGET to
     * the token-based reset, and every other type to a plain setup.
     */
    private void onHttpPasswordOperation(String password, Consumer<CheckPasswordBean> success, Consumer<Failure> failure) {
        if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.MODIFY_PAYMENT_PASSWORD) {
            onHttpModifyPaymentPassword(password, success, failure);
        } else if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
            onHttpForgetPaymentPassword(password, success, failure);
        } else {
            onHttpSetPaymentPassword(password, success, failure);
        }
    }

    private void onHttpSetPaymentPassword(String password, Consumer<CheckPasswordBean> success, Consumer<Failure> failure) {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起" + getEventName());
        getWePayApi()
                .setTradePassword(
                        PasswordBO.setupPassword(password),
                        success, failure);
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the presenter's context is an Activity; a null context skips the
        // agreement setup entirely.
        if (mViewAPI.isEnableAgreement()) {
            Activity activity = (Activity) getContext();
            if (activity == null) {
                return;
            }
            // Posting defers the agreement work to a later UI-thread message, so the context is
            // checked again inside because the activity may already be finishing by then.
            activity
                    .getWindow()
                    .getDecorView()
                    .post(
                            () -> {
                                Context context = getContext();
                                if (context instanceof Activity) {
                                    if (((Activity) context).isFinishing()) {
                                        return;
                                    }
                                    AgreementResultBean agreementResultBean =
                                            wbxBundle.getEvoke().getPlusBO().getAgreementResultBean();
                                    mViewAPI.setAgreementCheckboxChecked(agreementResultBean.isAllConfirmed());
                                    mViewAPI.setAgreementRichText(agreementResultBean.getAgreementList());
                                    // This opens confirmation pages only when some agreement is
                                    // still unconfirmed, so a fully confirmed result just leaves
                                    // the checkbox ticked.
                                    startNeedConfirmAgreementsPage();
                                }
                            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (showAgreementShakeAnimation != null) {
            showAgreementShakeAnimation.cancel();
        }
    }

    @Override
    public void onHttpPayPassword(Blocker blocker) {
        // The spinner is shown before the request; the success callback hides it before it
        // inspects the result.
        handlerLoading(true);
        onHttpPasswordOperation(
                mPassword,
                checkPasswordBean -> {
                    mPassword = null;
                    handlerLoading(false);
                    // Both the business status and the safe status must be SUCCESS; a response
                    // with either one failing is handled like a rejected password, with failure UI
                    // and an alert showing the server's cause.
                    if (checkPasswordBean.getStatus() == MerchantStatus.SUCCESS
                            && checkPasswordBean.getSafeStatus() == MerchantStatus.SUCCESS) {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode()
                                .name(), getEventName() + "成功");
                        EvokeBO evoke;
                        // Forget and modify flows store a result label and advance. A setup
                        // origin queues a result node, advances and closes this screen. Any other
                        // flow advances if possible, or otherwise ends the controller and reports
                        // success.
                        if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
                            // copy returns a new evoke carrying the result label. It must be
                            // stored with updateEvoke before nextBusiness, so the next node reads
                            // the label.
                            evoke = wbxBundle.getEvoke()
                                    .copy(MapX.toMap(new Pair<>("cashCounterResultLabel",
                                            getContext().getString(R.string.wbx_sdk_retrieve_the_password_successfully_hint))));
                            wbxBundle.updateEvoke(evoke);
                            wbxController.nextBusiness();
                        } else if (wbxBundle.getEvoke().getCheckPwdType() == CheckPasswordType.MODIFY_PAYMENT_PASSWORD) {
                            evoke = wbxBundle.getEvoke()
                                    .copy(MapX.toMap(new Pair<>("cashCounterResultLabel",
                                            getContext().getString(R.string.wbx_sdk_successfully_change_password_hint))));
                            wbxBundle.updateEvoke(evoke);
                            wbxController.nextBusiness();
                        } else if (wbxBundle.getOriginEvokeCode() == EvokeCode.SETUP_PAY_PASSWORD) {
                            // When the whole flow began as password setup, a result node holding
                            // the current evoke is queued and entered, and this screen is finished
                            // so it does not stay under the result page.
                            wbxController
                                    .pushBusiness(EvokeCode.ACCESS_EVOKE_RESULT, wbxBundle.getEvoke())
                                    .nextBusiness();
                            ((Activity) getContext()).finish();
                        } else {
                            if (wbxController.hasNextBusiness()) {
                                wbxController.nextBusiness();
                            } else {
                                // With no next node, the controller is torn down before the
                                // SUCCESS callback fires.
                                wbxController.disposeBusinessController();
                                onCallback(Status.SUCCESS, "");
                            }
                        }
                    } else {
                        mViewAPI.onFailureUi();
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), getEventName() + "失败", null, null, MapX.toMap(
                                new Pair<>("cause", checkPasswordBean.getCause()),
                                new Pair<>("code", checkPasswordBean.getCode())
                        ));
                        postShowAlertDialog(
                                checkPasswordBean.getCause(),
                                "",
                                getContext().getString(R.string.wbx_sdk_sure));
                    }
                    // The blocker is released after both success and rejection so whatever waits
                    // on it (for example a password keyboard) can continue.
                    ObjectX.safeRun(blocker, Blocker::block);
                },
                failure -> {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode()
                            .name(), getEventName() + "失败", null, null, MapX.toMap(
                            new Pair<>("cause", failure.getCause())
                    ));
                    // Base-class handling of the transport failure runs before the view is reset
                    // and the password cleared.
                    handleFailure(failure);
                    mViewAPI.onFailureUi();
                    mPassword = null;
                    ObjectX.safeRun(blocker, Blocker::block);
                });
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void showAgreementShakeAnimation(View view) {
        if (view == null) {
            return;
        }
        // A new animator is built only when there is none or the previous one is no longer
        // started, so taps during a shake are ignored. Keyframes 20, 0, -20, 0 px along
        // translationX with repeat count 2 play the cycle three times, each lasting the platform
        // short animation time.
        if (showAgreementShakeAnimation == null || !showAgreementShakeAnimation.isStarted()) {
            showAgreementShakeAnimation = ObjectAnimator.ofFloat(view, "translationX", 20f, 0f, -20f, 0f);
            showAgreementShakeAnimation.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
            showAgreementShakeAnimation.setRepeatCount(2);
            showAgreementShakeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            showAgreementShakeAnimation.start();
        }
    }

    @Override
    public void startNeedConfirmAgreementsPage() {
        // Filters the unconfirmed agreements and reverses them before launching. For example, [A
        // unconfirmed, B confirmed, C unconfirmed] becomes [A, C], then [C, A], so C is launched
        // first and A last.
        EvokeBO evoke = wbxBundle.getEvoke();
        AgreementResultBean agreementResultBean =
                evoke.getPlusBO().getAgreementResultBean();
        if (!agreementResultBean.isAllConfirmed()) {
            List<AgreementBean> agreements =
                    ListX.reversed(
                            ListX.filter(agreementResultBean.getAgreementList(), agreementBean -> !agreementBean.isConfirm()));
            for (AgreementBean agreement : agreements) {
                // Each page gets its own AGREEMENT_CONFIRM node built on the same evoke, request
                // code 1231, and the agreement passed under the "KEY_BEAN" extra.
                BusinessNode node = new BusinessNode(EvokeCode.AGREEMENT_CONFIRM, evoke);
                Navigation.goAgreementPage((Activity) getContext(),
                        wbxBundle.getOriginEvokeCode(),
                        node,
                        1231,
                        new Intent().putExtra("KEY_BEAN", agreement));
            }
        }
    }

}
