/*
 * Holds the result of setting or checking the payment password: status, a typed ErrorCode, a cause
 * message, a safeStatus and an errorCount. All are fixed at construction.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of setting or checking the payment password.
 */
public final class CheckPasswordBean {

    private final MerchantStatus status;

    private final ErrorCode code;

    private final String cause;

    /**
     * safeStatus is a second MerchantStatus beside status. The bean keeps both as given and never
     * derives one from the other.
     */
    private final MerchantStatus safeStatus;

    private final int errorCount;

    public CheckPasswordBean(MerchantStatus status, ErrorCode code, String cause, MerchantStatus safeStatus, int errorCount) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.safeStatus = safeStatus;
        this.errorCount = errorCount;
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

    public MerchantStatus getSafeStatus() {
        return safeStatus;
    }
}
