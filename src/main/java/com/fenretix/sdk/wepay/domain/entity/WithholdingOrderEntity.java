/*
 * Holds the fee amount text of a withdrawal order and turns it into a WithholdingOrderBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.WithholdingOrderBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * Order details of a withdrawal.
 */
public final class WithholdingOrderEntity implements Serializable {
    /**
     * Kept as text; toBean passes it through StringX.orEmpty and does not format it as an amount.
     */
    private final String feeAmount;

    public WithholdingOrderEntity(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public WithholdingOrderBean toBean() {
        return new WithholdingOrderBean(StringX.orEmpty(feeAmount));
    }
}
