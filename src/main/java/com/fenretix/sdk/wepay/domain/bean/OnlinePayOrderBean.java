package com.fenretix.sdk.wepay.domain.bean;

/**
 * Order details shown on the checkout counter.
 */
public final class OnlinePayOrderBean {

    private final String remark;

    private final String subsidyTips;

    public OnlinePayOrderBean(String remark, String subsidyTips) {
        this.remark = remark;
        this.subsidyTips = subsidyTips;
    }

    /**
     * Placeholder with empty texts, for a response without the order.
     */
    public static OnlinePayOrderBean nullable() {
        return new OnlinePayOrderBean("", "");
    }

    public String getRemark() {
        return remark;
    }

    public String getSubsidyTips() {
        return subsidyTips;
    }
}
