package com.fenretix.sdk.wepay.features.payment;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.utils.function.Blocker;

/**
 * 支付窗口布局视图代理接口
 */
public interface PaymentWindowLayoutDelegate {

    /**
     * 标志支付窗口是否为退出状态
     * @return true 支付窗口已经是往回页移动操作的状态
     */
    boolean isWindowLayoutLeave();

    /**
     * 设置Presenter端的控制接口
     * @param presenterApi CheckoutCounterPresenterApi
     */
    void setCheckoutCounterPresenterApi(CheckoutCounterPresenterApi presenterApi);

    /**
     * 显示支付窗口内的内容
     *
     * @param begin  动画开始执行回调Runnable
     * @param finish 动画执行完毕回调Runnable
     */
    void startWindowLayoutEnterPageAnimate(Blocker begin, Blocker finish);

    /**
     * 将支付窗口内的内容隐藏
     *
     * @param payResult 付款是否结果成功
     * @param begin     动画开始执行回调Runnable
     * @param finish    动画执行完毕回调Runnable
     */
    void startWindowLayoutLeavePageAnimate(boolean payResult, Blocker begin, Blocker finish);

    /**
     * 更新支付方式标签
     */
    void postUpdatePaymentMethodLabel(@Nullable CardBean cardBean);

    /**
     * 根据认证类型判断显示窗口页面
     */
    void postVisibleLayoutByPayAuthType(PayAuthTypeBizProxy payAuthType, Blocker begin);

    /**
     * 标志支付密码虚拟键盘是否处于显示状态
     * @return true 支付密码虚拟键盘处于展示状态
     */
    boolean isShowPasswordKeyboard();

    /**
     * 开始支付密码虚拟键盘展示动画
     */
    void startPasswordKeyboardShowAnimate();

    /**
     * 开始支付密码虚拟键盘隐藏动画
     */
    void startPasswordKeyboardHideAnimate();

    /**
     * 窗口中完全静止检测
     * @param stillness 是否静止
     */
    void setStillness(boolean stillness);

    /**
     * 剪切板剪贴变更事件处理方法
     */
    void onPrimaryClipChanged();

}
