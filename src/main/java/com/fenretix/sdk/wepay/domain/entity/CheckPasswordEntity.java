/*
 * Carries the raw result of a password check, namely status, code, cause, safe status and an error
 * count, and builds a CheckPasswordBean in toBean. The code string becomes an ErrorCode. status
 * and safeStatus each become a MerchantStatus through separate toEnum calls.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class CheckPasswordEntity implements Serializable {
    private final String status;
    private final String code;
    private final String cause;
    private final String safeStatus;
    private final int errorCount;

    public CheckPasswordEntity(String status, String code, String cause, String safeStatus, int errorCount) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.safeStatus = safeStatus;
        this.errorCount = errorCount;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getSafeStatus() {
        return safeStatus;
    }

    public String getStatus() {
        return status;
    }

    public CheckPasswordBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // errorCount is an int, so it goes into the bean unchanged with no null handling. Only the
        // parsed status, not safeStatus, decides the SUCCESS test passed with cause.
        return new CheckPasswordBean(
                status,
                ErrorCode.toEnum(code),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                MerchantStatus.toEnum(safeStatus),
                errorCount
        );
    }
}
