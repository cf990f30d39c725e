/*
 * Immutable record of a token check. It holds the merchant and token status with their cause, the
 * business the token stands for, the request id and amount, the wallet id, business URL and open
 * id, the password flag and the authentication items still required. The class declares only a
 * constructor, and every value is kept exactly as passed.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;

import java.util.List;

/**
 * Result of validating a token.
 */
public final class ValidateTokenResultBean {

    private final String remark;

    private final MerchantStatus status;

    private final String tokenStatus;

    private final String cause;

    private final EvokeCode businessType;

    private final String requestId;

    private final String amount;

    private final String walletId;

    private final String businessUrl;

    private final String openId;

    private final boolean hasPassword;

    /**
     * The passed list reference is stored, not copied, so later changes to that list show through
     * here.
     */
    private final List<String> authItems;

    public ValidateTokenResultBean(String remark, MerchantStatus status, String tokenStatus, String cause, EvokeCode businessType, String requestId, String amount, String walletId, String businessUrl, String openId, boolean hasPassword, List<String> authItems) {
        this.remark = remark;
        this.status = status;
        this.tokenStatus = tokenStatus;
        this.cause = cause;
        this.businessType = businessType;
        this.requestId = requestId;
        this.amount = amount;
        this.walletId = walletId;
        this.businessUrl = businessUrl;
        this.openId = openId;
        this.hasPassword = hasPassword;
        this.authItems = authItems;
    }
}
