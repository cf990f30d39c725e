/*
 * Shared base of the pay-code response entities. It stores the four common result texts once, so
 * subclasses read them through these getters instead of keeping their own copies.
 */
package com.fenretix.sdk.wepay.domain.entity;

import java.io.Serializable;

/**
 * Common result fields of the pay-code responses: status, code, cause and error, in that order.
 */
public abstract class PaycodeBaseResultEntity implements Serializable {
    private final String status;
    private final String code;
    private final String cause;
    private final String error;

    /**
     * Values are stored as given; PaycodeTokenEntity passes them last in its own constructor.
     */
    public PaycodeBaseResultEntity(String status, String code, String cause, String error) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.error = error;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getCause() {
        return cause;
    }

    public String getError() {
        return error;
    }
}
