/*
 * Presenter-side contract for the checkout counter. It keeps an initialized flag and the last used
 * card, exposes the main-thread Handler, and starts each checkout HTTP step: syncing payment
 * methods, checking the password, confirming with a verification code or directly, rescinding,
 * querying and updating card binding, and uploading the face photo. Several request methods take a
 * Blocker that runs when the request starts, or a Consumer that gets the result. The two
 * onHttpQueryBindCardByTokenApi overloads differ only in their second parameter, so a
 * zero-argument lambda picks the Blocker form and a one-argument lambda picks the Consumer form.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.QueryBindCardByTokenBean;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.platform.mvp.annotations.PresenterAPI;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;

/**
 * 收银台相关Presenter端接口
 */
@PresenterAPI
public interface CheckoutCounterPresenterApi {

    /**
     * Read side of the initialized flag that setInitialized writes.
     */
    boolean isInitialized();

    /**
     * Records whether the checkout flow has finished its setup.
     */
    void setInitialized(boolean initialized);

    /**
     * Stores the card that was last used to pay, which getLastUsedCardBean hands back.
     */
    void setLastUsedCardBean(CardBean previousUsedCardBean);

    /**
     * Returns the card last stored by setLastUsedCardBean.
     */
    CardBean getLastUsedCardBean();

    /**
     * 获取主线程
     * @return Handler
     */
    Handler getUIHandler();

    /**
     * 请求同步支付方式列表数据
     * @param payAuthTypeBizProxy 判断走哪个具体的支付流程标识
     * @param isFromActivityOnCreate 是否从Activity#onCreate触发
     * @param isShowRequestLoading   是否需要显示请求加载中的动画
     * @param onStartRequestPerform  开始请求动作执行体
     */
    void onHttpSyncPaymentMethodListData(PayAuthTypeBizProxy payAuthTypeBizProxy,
                                         boolean isFromActivityOnCreate,
                                         boolean isShowRequestLoading,
                                         @Nullable Blocker onStartRequestPerform);

    /**
     * 支付密码校验
     *
     * @param onStartRequestPerform 开始请求动作执行体
     */
    void onHttpValidatePaymentPassword(@NonNull Blocker onStartRequestPerform);

    /**
     * 使用验证码-提交收银台支付补充step3
     *
     * @param onStartRequestPerform 开始请求动作执行体
     */
    void onHttpCheckoutCounterKaptchConfirm(@Nullable Blocker onStartRequestPerform);

    /**
     * 检查预扣款数据，如果预扣款征信状态为: notparam与notmatch的话就直接弹框让用户去验证，切换到人脸的支付流程;再检查是否为签约开户支付
     */
    boolean checkPreCheckoutCounterConfirm();

    /**
     * 轻松撤单
     */
    void onHttpSilenceRescindSubmit();

    /**
     * 调用接口，根据token查询绑卡信息
     */
    void onHttpQueryBindCardByTokenApi(CardBean cardBean, Blocker onQueryBindCardByTokenApiSubscribeStart);

    /**
     * 调用接口，根据token查询绑卡信息
     */
    void onHttpQueryBindCardByTokenApi(CardBean cardBean, Consumer<QueryBindCardByTokenBean> onQueryBindCardByTokenResult);

    /**
     * 更新/解绑签约成功的卡绑定信息
     *
     */
    void postBindNewBankCard(boolean removeBindCard);

    /**
     * 上传征信PhotoPath的图片，生成征信查询记录编号
     *
     * @param photoLocalPath 征信PhotoPath
     */
    void postScanFacePaymentPhoto(@NonNull String photoLocalPath);

    /**
     * 同步支付选项
     */
    void checkOwnPaycodePaymentStatus(@NonNull Consumer<CardBean> onAction);


    /**
     * 收银台确认支付request的请求和对应的UI响应事件
     * @param checkoutCounterConfirmBlocker 请求体执行完毕事件回调
     */
    void onHttpCheckoutCounterConfirm(@Nullable Blocker checkoutCounterConfirmBlocker);


}
