/*
 * Carries the outcome of confirming an agreement: a MerchantStatus, a code string and a cause
 * message. All three are set once by the constructor and never change.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Result of confirming an agreement.
 */
public final class AgreementConfirmBean {

    private final MerchantStatus status;

    private final String code;

    private final String cause;

    public AgreementConfirmBean(MerchantStatus status, String code, String cause) {
        this.status = status;
        this.code = code;
        this.cause = cause;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public String getCause() {
        return cause;
    }
}
