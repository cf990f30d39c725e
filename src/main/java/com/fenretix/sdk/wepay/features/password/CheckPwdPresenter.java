/*
 * Checks the payment password with the server and picks the next step from the result. On a
 * passing response, onHttpCheckTradePassword branches on the origin evoke code and the evoke's
 * check type. It may copy the password into the evoke model, advance the business controller, or
 * start a card-unbind request through onHttpUnbind. A failing response is tracked and shown in a
 * dialog, except for one error code, which instead offers to queue a forgot-password flow. The
 * view's Blocker runs once the check response has been handled.
 */
package com.fenretix.sdk.wepay.features.password;

import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.DeleteCardBO;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPaycodeType;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;

import java.util.Arrays;

public class CheckPwdPresenter extends AbstractWbxMixinDelegatePresenter<AbstractWbxMixinDelegateViewApi> implements CheckPwdPresenterApi {

    /**
     * Only the unbind branch of the check calls this, and that branch leaves the loading state on;
     * this request's success callback is what turns it off. The card to unbind is the bind card id
     * from the evoke's current payment model.
     */
    private void onHttpUnbind() {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起解绑请求");
        // Http Unbind 解绑
        getWePayApi().unbind(new DeleteCardBO(wbxBundle.getEvoke().getPlusBO().getCurrentPaymentBO().getBindCardId()),
                deleteCardBean -> {
                    // 释放请求
                    handlerLoading(false);
                    // On success the flow advances. Otherwise the server's cause is shown in a
                    // dialog with a single confirm button.
                    if (MerchantStatus.SUCCESS == deleteCardBean.getStatus()) {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解绑请求成功");
                        // 解绑成功 进入下一业务
                        wbxController.nextBusiness();
                    } else {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解绑请求失败", null, null, MapX.toMap(new Pair<>("cause", deleteCardBean.getCause())));
                        // 失败弹窗
                        postShowAlertDialog(deleteCardBean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                    }
                }, failure -> {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "解绑请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
                    handleFailure(failure);
                });
    }

    @Override
    public void onHttpCheckTradePassword(String password, Blocker blocker) {
        // Loading starts here. Each branch of the success callback switches it off, except the
        // unbind branch, which leaves that to onHttpUnbind.
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起校验交易密码请求");
        getWePayApi().checkTradePassword(PasswordBO.checkPassword(password),
                checkPasswordBean -> {
                    // A pass needs both status and safeStatus to be SUCCESS; if either has any
                    // other value, the failure branch below runs.
                    if (MerchantStatus.SUCCESS == checkPasswordBean.getStatus() && MerchantStatus.SUCCESS == checkPasswordBean.getSafeStatus()) {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "校验交易密码请求成功");
                        EvokeBO rootEvoke = wbxBundle.getEvoke();
                        // 以付款码业务为入口
                        if (wbxBundle.getOriginEvokeCode() == EvokeCode.ACCESS_OWN_PAYCODE) {
                            if (rootEvoke.getCheckPaycodeType() == CheckPaycodeType.CHECK_OPENING) {
                                // 校验开通 保存当前支付模型中的交易密码
                                CurrentPaymentBO currentPaymentBO = rootEvoke.getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(new Pair<>("password", password)));
                                EvokePlusBO evokePlusBO = rootEvoke.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));
                                wbxBundle.updateRootEvoke(rootEvoke.copy(MapX.toMap(new Pair<>("plusBO", evokePlusBO), new Pair<>("checkPaycodeType", CheckPaycodeType.CHECK_OPENING))));
                                wbxController.nextBusiness();
                            }
                            handlerLoading(false);
                            ObjectX.safeRun(blocker, Blocker::block);
                            // Returning here skips the shared Blocker call at the end of the
                            // callback, so the Blocker runs only once per response.
                            return;
                        }
                        // 绑卡
                        if (rootEvoke.getCheckPwdType() == CheckPasswordType.BIND_BANK_CARD) {
                            handlerLoading(false);
                            wbxController.nextBusiness();
                        } else if (rootEvoke.getCheckPwdType() == CheckPasswordType.MODIFY_PAYMENT_PASSWORD) {
                            handlerLoading(false);
                            // 修改支付密码 保存原密码
                            CurrentPaymentBO currentPaymentBO = rootEvoke.getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(new Pair<>("originPassword", password)));
                            EvokePlusBO evokePlusBO = rootEvoke.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));
                            // 更新 EvokeBO
                            rootEvoke = rootEvoke.copy(MapX.toMap(new Pair<>("plusBO", evokePlusBO)));
                            wbxBundle.updateEvoke(rootEvoke);
                            // 进入下一业务
                            wbxController.nextBusiness();
                        } else if (rootEvoke.getCheckPwdType() == CheckPasswordType.UNBIND_BANK_CARD) {
                            // Loading is not switched off here. The Blocker below still runs right
                            // away, before the unbind response arrives.
                            onHttpUnbind();
                        } else {
                            handlerLoading(false);
                        }
                    } else {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "校验交易密码请求失败", MapX.toMap(new Pair<>("status", checkPasswordBean.getStatus()), new Pair<>("safeStatus", checkPasswordBean.getSafeStatus())), null, MapX.toMap(new Pair<>("code", checkPasswordBean.getCode()), new Pair<>("cause", checkPasswordBean.getCause())));
                        handlerLoading(false);
                        if (ErrorCode.EJ0000302 == checkPasswordBean.getCode()) {
                            // 失败弹窗
                            postShowAlertDialog(checkPasswordBean.getCause() , getContext().getString(R.string.wbx_sdk_retry_hint),getContext().getString(R.string.wbx_sdk_forget_password_hint), dialog -> dialog.setOnConfirmClickListener(u -> {
                                // The evoke copy is marked FORGET_PAYMENT_PASSWORD. Five
                                // businesses are pushed with it, FIND_PAY_PASSWORD through
                                // ACCESS_EVOKE_RESULT, and then nextBusiness is called.
                                EvokeBO evokeBO = wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("checkPwdType", CheckPasswordType.FORGET_PAYMENT_PASSWORD)));
                                // 入队
                                wbxController.pushBusiness(Arrays.asList(EvokeCode.FIND_PAY_PASSWORD, EvokeCode.ADD_BANK_CARD, EvokeCode.CHECK_SMS, EvokeCode.SETUP_PAY_PASSWORD, EvokeCode.ACCESS_EVOKE_RESULT), evokeBO).nextBusiness();
                            }));
                        } else {
                            // 失败弹窗
                            postShowAlertDialog(checkPasswordBean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                        }
                    }
                    // Reached on every success-callback path except the paycode path, which
                    // already ran the Blocker before returning.
                    ObjectX.safeRun(blocker, Blocker::block);
                },
                failure -> {
                    // Request failures are tracked with their cause and passed to handleFailure,
                    // and they still run the Blocker, so the input is cleared.
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "校验交易密码请求失败", null, null, MapX.toMap("cause", failure.getCause()));
                    handleFailure(failure);
                    ObjectX.safeRun(blocker, Blocker::block);
                });
    }
}
