package com.fenretix.sdk.wepay.domain.bean;

/**
 * Withdrawal order details; feeAmount is the fee in yuan.
 */
public final class WithholdingOrderBean {

    private final String feeAmount;

    public WithholdingOrderBean(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    /**
     * Placeholder with no fee, for a response without the order.
     */
    public static WithholdingOrderBean nullable() {
        return new WithholdingOrderBean("");
    }

    public String getFeeAmount() {
        return feeAmount;
    }
}
