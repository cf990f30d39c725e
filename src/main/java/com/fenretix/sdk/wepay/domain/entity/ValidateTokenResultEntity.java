/*
 * Holds the result of a token validation (token status query) as received and, in toBean, converts
 * it into a ValidateTokenResultBean. The raw status string is mapped once to a MerchantStatus.
 * That value fills the bean's status and also tells StringX.causeOnNetBean, through a supplier,
 * whether the result counts as success. The business type becomes an EvokeCode, and the other
 * strings go through StringX.orEmpty.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.ValidateTokenResultBean;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 验证 token 后的结果 (查询 token 状态).
 */
public final class ValidateTokenResultEntity implements Serializable {

    private final String remark;
    private final String status;
    private final String tokenStatus;
    private final String cause;

    private final String businessType;
    private final String requestId;
    private final String amount;
    private final String walletId;
    private final String businessUrl;

    private final String openId;

    private final boolean hasPassword;
    /**
     * The constructor stores the caller's list reference itself, not a copy; toBean replaces a
     * null list with the immutable Collections.emptyList().
     */
    private final List<String> authItems;

    public ValidateTokenResultEntity(String remark, String status, String tokenStatus, String cause,
                                     String businessType, String requestId, String amount, String walletId, String businessUrl, String openId, boolean hasPassword, List<String> authItems) {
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

    public String getAmount() {
        return amount;
    }

    public List<String> getAuthItems() {
        return authItems;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getBusinessUrl() {
        return businessUrl;
    }

    public String getCause() {
        return cause;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRemark() {
        return remark;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public String getWalletId() {
        return walletId;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    /**
     * Builds a new bean on each call, and the arguments are positional, so their order must match
     * the ValidateTokenResultBean constructor exactly.
     */
    public ValidateTokenResultBean toBean() {
        // Resolved once into an effectively final local so that the causeOnNetBean lambda can
        // capture it. The success check therefore compares against the same MerchantStatus value
        // placed in the bean.
        final MerchantStatus merchantStatus = MerchantStatus.toEnum(this.status);
        return new ValidateTokenResultBean(
                StringX.orEmpty(this.remark),
                merchantStatus,
                StringX.orEmpty(this.tokenStatus),
                StringX.causeOnNetBean(this.cause, () -> merchantStatus == MerchantStatus.SUCCESS),

                EvokeCode.toEvokeCode(this.businessType),
                StringX.orEmpty(this.requestId),
                StringX.orEmpty(this.amount),
                StringX.orEmpty(this.walletId),
                StringX.orEmpty(this.businessUrl),

                StringX.orEmpty(this.openId),
                this.hasPassword,
                this.authItems == null ? Collections.emptyList() : this.authItems
        );
    }

}
