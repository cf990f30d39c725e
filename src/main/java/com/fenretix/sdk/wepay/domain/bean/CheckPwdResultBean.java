/*
 * Holds the result of checking the password for a merchant: a status, an orderStatus, an ErrorCode
 * and cause, plus counts and ids kept as the strings the server sent. Values are fixed at
 * construction.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of checking the password for a merchant.
 */
public final class CheckPwdResultBean {

    private final String cause;

    private final ErrorCode code;

    /**
     * errorCount, freezeCount and retryTime are strings, not numbers. Any arithmetic on them needs
     * parsing, and text that is not a number must be handled.
     */
    private final String errorCount;

    private final String freezeCount;

    private final String merchantId;

    /**
     * orderStatus is held apart from status. A caller checks both, since the bean does not merge
     * them.
     */
    private final MerchantStatus orderStatus;

    private final String retryTime;

    private final String walletId;

    private final MerchantStatus status;

    public CheckPwdResultBean(String cause, ErrorCode code, String errorCount, String freezeCount, String merchantId, MerchantStatus orderStatus, String retryTime, String walletId, MerchantStatus status) {
        this.cause = cause;
        this.code = code;
        this.errorCount = errorCount;
        this.freezeCount = freezeCount;
        this.merchantId = merchantId;
        this.orderStatus = orderStatus;
        this.retryTime = retryTime;
        this.walletId = walletId;
        this.status = status;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getCause() {
        return cause;
    }

    public MerchantStatus getOrderStatus() {
        return orderStatus;
    }
}
