/*
 * Immutable result of submitting the SMS code: the merchant status, the payment's own Status, and
 * an error message with its cause. All are set once in the constructor and read through getters,
 * and none is checked or defaulted here.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.interfaces.Status;

/**
 * Result of confirming a payment with its SMS code.
 */
public final class SubmitKaptchaBean {

    private final MerchantStatus status;

    private final Status payStatus;

    private final String errorMessage;

    private final String cause;

    public SubmitKaptchaBean(MerchantStatus status, Status payStatus, String errorMessage, String cause) {
        this.status = status;
        this.payStatus = payStatus;
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public Status getPayStatus() {
        return payStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCause() {
        return cause;
    }
}
