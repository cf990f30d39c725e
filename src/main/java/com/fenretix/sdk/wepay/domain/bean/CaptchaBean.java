/*
 * Holds the answer to sending an SMS code. Only kaptchaId has a getter, and it identifies the sent
 * code when the user's input is checked.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Result of sending an SMS code.
 */
public final class CaptchaBean {

    private final String kaptchaId;

    private final MerchantStatus status;

    private final String cause;

    public CaptchaBean(String kaptchaId, MerchantStatus status, String cause) {
        this.kaptchaId = kaptchaId;
        this.status = status;
        this.cause = cause;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }
}
