/*
 * Holds the raw status, code and cause of an agreement query together with its AgreementEntity
 * list, and converts all of it into an AgreementResultBean in toBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.List;

public class AgreementResultEntity implements Serializable {
    private final String status;
    private final String code;
    private final String cause;
    private final List<AgreementEntity> agreements;

    public AgreementResultEntity(String status, String code, String cause, List<AgreementEntity> agreements) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.agreements = agreements;
    }

    public AgreementResultBean toBean() {
        // Status is parsed once, and the SUCCESS test handed to causeOnNetBean reads this local.
        // The agreements list goes to ListX.map with AgreementEntity::toBean to build the bean's
        // list.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new AgreementResultBean(
                status,
                code,
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                ListX.map(agreements, AgreementEntity::toBean)
        );
    }
}
