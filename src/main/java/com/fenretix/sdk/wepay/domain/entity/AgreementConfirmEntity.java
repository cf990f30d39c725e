/*
 * Keeps the raw status, code and cause strings of an agreement confirmation and turns them into an
 * AgreementConfirmBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AgreementConfirmBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public class AgreementConfirmEntity implements Serializable {
    private final String status;
    private final String code;
    private final String cause;

    public AgreementConfirmEntity(String status, String code, String cause) {
        this.status = status;
        this.code = code;
        this.cause = cause;
    }

    public AgreementConfirmBean toBean() {
        // The parsed status lives in a local that shadows the field and is captured by the lambda.
        // As a result, the SUCCESS test passed to causeOnNetBean and the bean's status both reuse
        // this one toEnum result.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new AgreementConfirmBean(
                status,
                code,
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS)
        );
    }
}
