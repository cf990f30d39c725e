/*
 * Holds the raw string fields of a password-check response and turns them into a
 * CheckPwdResultBean in toBean. Each field is stored exactly as received. toBean parses status and
 * orderStatus with MerchantStatus.toEnum and code with ErrorCode.toEnum, and passes the remaining
 * strings through StringX.orEmpty. It hands cause to StringX.causeOnNetBean together with a check
 * of whether the parsed status is SUCCESS.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.CheckPwdResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class CheckPwdResultEntity implements Serializable {
    private final String cause;
    private final String code;
    /**
     * The error count, freeze count and retry time stay strings here, and toBean does not parse
     * them into numbers either.
     */
    private final String errorCount;
    private final String freezeCount;
    private final String merchantId;
    private final String orderStatus;
    private final String retryTime;
    private final String status;
    private final String walletId;

    public CheckPwdResultEntity(String cause,
                                String code,
                                String errorCount,
                                String freezeCount,
                                String merchantId,
                                String orderStatus,
                                String retryTime,
                                String status,
                                String walletId) {

        this.cause = cause;
        this.code = code;
        this.errorCount = errorCount;
        this.freezeCount = freezeCount;
        this.merchantId = merchantId;
        this.orderStatus = orderStatus;
        this.retryTime = retryTime;
        this.status = status;
        this.walletId = walletId;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getErrorCount() {
        return errorCount;
    }

    public String getFreezeCount() {
        return freezeCount;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getRetryTime() {
        return retryTime;
    }

    public String getStatus() {
        return status;
    }

    public String getWalletId() {
        return walletId;
    }

    /**
     * Arguments follow the bean constructor's positional order, not this class's field order:
     * cause comes first and the parsed status last. The five StringX.orEmpty strings all share one
     * type, so reordering them still compiles but silently swaps values.
     */
    public CheckPwdResultBean toBean() {
        // Parsed once into a local that shadows the field, so the same value feeds both the cause
        // lambda and the final argument.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new CheckPwdResultBean(StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                ErrorCode.toEnum(code),
                StringX.orEmpty(errorCount),
                StringX.orEmpty(freezeCount),
                StringX.orEmpty(merchantId),
                MerchantStatus.toEnum(orderStatus),
                StringX.orEmpty(retryTime),
                StringX.orEmpty(walletId),
                status
        );
    }

}
