/*
 * Immutable holder of one payment request's outcome: the merchant status, the error code with its
 * message and cause, the business result status, the authentication type used, and an error count.
 * All seven values are fixed at construction and are only read back through getters. Nothing is
 * checked or defaulted here, so a null argument stays null.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of a payment request.
 */
public final class PaymentResultBean {

    private final MerchantStatus status;

    private final ErrorCode code;

    private final String errorMessage;

    private final String cause;

    private final StatusBizProxy resultStatus;

    private final PayAuthTypeBizProxy payAuthType;

    /**
     * Stored as given, with no range check.
     */
    private final int errorCount;

    public PaymentResultBean(MerchantStatus status, ErrorCode code, String errorMessage, String cause, StatusBizProxy resultStatus, PayAuthTypeBizProxy payAuthType, int errorCount) {
        this.status = status;
        this.code = code;
        this.errorMessage = errorMessage;
        this.cause = cause;
        this.resultStatus = resultStatus;
        this.payAuthType = payAuthType;
        this.errorCount = errorCount;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCause() {
        return cause;
    }

    public StatusBizProxy getResultStatus() {
        return resultStatus;
    }

    public PayAuthTypeBizProxy getPayAuthType() {
        return payAuthType;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
