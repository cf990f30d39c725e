/*
 * Holds the raw kaptchaId, status and cause of a captcha request and turns them into a
 * CaptchaBean, with kaptchaId passed through StringX.orEmpty.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.CaptchaBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class CaptchaEntity implements Serializable {
    private final String kaptchaId;
    private final String status;
    private final String cause;

    public CaptchaEntity(String kaptchaId, String status, String cause) {
        this.kaptchaId = kaptchaId;
        this.status = status;
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getStatus() {
        return status;
    }

    public CaptchaBean toBean() {
        // Parsed once into a local that the lambda captures, so the SUCCESS test given to
        // causeOnNetBean and the bean's status field come from the same toEnum call.
        MerchantStatus status = MerchantStatus.toEnum(this.status);

        return new CaptchaBean(
                StringX.orEmpty(kaptchaId),
                status,
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS)
        );
    }
}
