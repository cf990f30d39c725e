/*
 * Holds the answer to switching password-free pay-code payment on or off: a status, an ErrorCode,
 * a cause and the resulting withoutCodeStatus flag. All four are fixed at construction.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of switching password-free pay-code payment on or off.
 */
public final class FreePasswordResultBean {

    private final MerchantStatus status;

    /**
     * code is typed as ErrorCode for matching against known errors, while cause carries the text
     * to show.
     */
    private final ErrorCode code;

    private final String cause;

    /**
     * 免密支付是否已开通
     */
    private final boolean withoutCodeStatus;

    public FreePasswordResultBean(MerchantStatus status, ErrorCode code, String cause, boolean withoutCodeStatus) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.withoutCodeStatus = withoutCodeStatus;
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

    public boolean isWithoutCodeStatus() {
        return withoutCodeStatus;
    }
}
