/*
 * Holds the raw answer to a Kaptcha submission and builds a SubmitKaptchaBean from it. The request
 * status and the separate payment status each go through their own enum converter.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.SubmitKaptchaBean;
import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class SubmitKaptchaEntity implements Serializable {
    private final String status;
    private final String cause;
    private final String errorMessage;
    private final String payStatus;

    public SubmitKaptchaEntity(String status, String cause, String errorMessage, String payStatus) {
        this.status = status;
        this.cause = cause;
        this.errorMessage = errorMessage;
        this.payStatus = payStatus;
    }

    /**
     * payStatus is the payment outcome the host is told about.
     */
    public SubmitKaptchaBean toBean() {
        // This local shadows the field, so below, status means the converted enum and the raw text
        // is read only as this.status. The lambda passed to StringX.causeOnNetBean compares this
        // local, so it is true only when the converted status is SUCCESS.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new SubmitKaptchaBean(
                status,
                StatusBizProxy.toEnum(payStatus).toStatus(),
                StringX.orEmpty(errorMessage),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS)
        );
    }
}
