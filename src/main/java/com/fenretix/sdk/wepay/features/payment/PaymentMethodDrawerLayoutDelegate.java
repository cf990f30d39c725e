package com.fenretix.sdk.wepay.features.payment;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.utils.function.Blocker;

/**
 * 底层支付方式抽屉条视图代理接口
 */
public interface PaymentMethodDrawerLayoutDelegate {

    /**
     * 获取抽屉条支持的支付方式列表Adapter
     *
     * @return PaymentMethodListAdapter
     */
    PaymentMethodListAdapter getAdapter();

    /**
     * 标志抽屉条视图是否展开
     * @return true 抽屉条展开;false 抽屉条收起
     */
    boolean isShowDrawerLayout();

    /**
     * 设置最后支付方式
     *
     * @param cardBean 最后支付方式
     */
    void setLastPosition(CardBean cardBean);

    /**
     * 触发进入功能窗口视图内动画功能
     *
     * @param beginRunnable  动画开始触发调用
     * @param finishRunnable 动画结束触发调用
     */
    void startDrawerLayoutEnterPageAnimate(Blocker beginRunnable, Blocker finishRunnable);

    /**
     * 触发退出功能窗口视图内动画功能
     *
     * @param beginRunnable  动画开始触发调用
     * @param finishRunnable 动画结束触发调用
     */
    void startDrawerLayoutLeavePageAnimate(Blocker beginRunnable, Blocker finishRunnable);

}
