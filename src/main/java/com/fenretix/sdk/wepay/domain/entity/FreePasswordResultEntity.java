/*
 * Server answer to a password-free setting request. toBean maps it into FreePasswordResultBean,
 * turning status and code into enums and the without-code state into a boolean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.FreePasswordResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class FreePasswordResultEntity implements Serializable {
    private final String status;
    private final String code;
    private final String cause;
    private final String withoutCodeStatus;

    public FreePasswordResultEntity(String status, String code, String cause, String withoutCodeStatus) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.withoutCodeStatus = withoutCodeStatus;
    }

    /**
     * withoutCodeStatus is true only for "OPEN", in any case.
     */
    public FreePasswordResultBean toBean() {
        // Converted into a local first, so the lambda below can read it as an effectively final
        // variable.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // causeOnNetBean receives the cause together with a check that says whether the status is
        // SUCCESS. A null withoutCodeStatus gives false, because equalsIgnoreCase is called on the
        // literal.
        return new FreePasswordResultBean(
                status,
                ErrorCode.toEnum(code),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                "OPEN".equalsIgnoreCase(withoutCodeStatus)
        );
    }
}
