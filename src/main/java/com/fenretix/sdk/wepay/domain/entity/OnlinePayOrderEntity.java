/*
 * Holds the remark and subsidy tips of an online pay order and maps them to an OnlinePayOrderBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.OnlinePayOrderBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * Order details of an online or app payment.
 */
public final class OnlinePayOrderEntity implements Serializable {
    private final String remark;
    private final String subsidyTips;

    public OnlinePayOrderEntity(String remark, String subsidyTips) {
        this.remark = remark;
        this.subsidyTips = subsidyTips;
    }

    /**
     * Both texts pass through StringX.orEmpty, in the order the bean constructor takes them.
     */
    public OnlinePayOrderBean toBean() {
        return new OnlinePayOrderBean(
                StringX.orEmpty(remark),
                StringX.orEmpty(subsidyTips)
        );
    }
}
