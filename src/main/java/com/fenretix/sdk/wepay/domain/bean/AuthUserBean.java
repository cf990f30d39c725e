/*
 * Carries the result of an identity check. The token is read with getToken and handed to the next
 * request, alongside the request status, a cause and a separate authStatus.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Result of an identity check; token is handed on to the next step.
 */
public final class AuthUserBean {

    private final String token;

    private final MerchantStatus status;

    private final String cause;

    /**
     * authStatus is a second MerchantStatus kept apart from status. The bean never combines the
     * two, so a caller must read whichever one answers its question.
     */
    private final MerchantStatus authStatus;

    public AuthUserBean(String token, MerchantStatus status, String cause, MerchantStatus authStatus) {
        this.token = token;
        this.status = status;
        this.cause = cause;
        this.authStatus = authStatus;
    }

    public String getToken() {
        return token;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public String getCause() {
        return cause;
    }

    public MerchantStatus getAuthStatus() {
        return authStatus;
    }
}
