/*
 * Holds the outcome of uploading the identity card pictures: an order status and a tips message to
 * show, both fixed at construction.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Result of uploading the identity card pictures.
 */
public final class IdCardPicSubmitResultBean {

    private final MerchantStatus orderStatus;

    private final String tipsMessage;

    public IdCardPicSubmitResultBean(MerchantStatus orderStatus, String tipsMessage) {
        this.orderStatus = orderStatus;
        this.tipsMessage = tipsMessage;
    }

    public MerchantStatus getOrderStatus() {
        return orderStatus;
    }

    public String getTipsMessage() {
        return tipsMessage;
    }
}
