/*
 * Carries the result of one bind-card step. It holds two statuses (bindStatus and status), a typed
 * ErrorCode and cause, the kaptchaId of any SMS code sent, and the bound card's id, type, bank
 * name and token. It also holds whether the page must redirect, with the URL to use. Every value
 * is fixed at construction and read through getters, so a later step gets a new bean rather than
 * an updated one.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of a bind-card step.
 */
public final class BindCardBean {

    private final String cause;

    /**
     * bindStatus and status are separate MerchantStatus values. Neither is derived from the other.
     */
    private final MerchantStatus bindStatus;

    private final String kaptchaId;

    private final String bindCardId;

    private final MerchantStatus status;

    /**
     * code is an ErrorCode, not the raw string some other result beans keep, so it is compared
     * against enum constants.
     */
    private final ErrorCode code;

    private final CardType cardType;

    private final String bankName;

    private final String token;

    /**
     * needRedirect is kept as text, not a boolean, so callers test its string value. Redirecting
     * then uses bindCardRedirectUrl.
     */
    private final String needRedirect;

    private final String bindCardRedirectUrl;

    public BindCardBean(String cause, MerchantStatus bindStatus, String kaptchaId, String bindCardId, MerchantStatus status, ErrorCode code, CardType cardType, String bankName, String token, String needRedirect, String bindCardRedirectUrl) {
        this.cause = cause;
        this.bindStatus = bindStatus;
        this.kaptchaId = kaptchaId;
        this.bindCardId = bindCardId;
        this.status = status;
        this.code = code;
        this.cardType = cardType;
        this.bankName = bankName;
        this.token = token;
        this.needRedirect = needRedirect;
        this.bindCardRedirectUrl = bindCardRedirectUrl;
    }

    public String getCause() {
        return cause;
    }

    public MerchantStatus getBindStatus() {
        return bindStatus;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getBindCardId() {
        return bindCardId;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public ErrorCode getCode() {
        return code;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getBankName() {
        return bankName;
    }

    public String getToken() {
        return token;
    }

    public String getNeedRedirect() {
        return needRedirect;
    }

    public String getBindCardRedirectUrl() {
        return bindCardRedirectUrl;
    }
}
