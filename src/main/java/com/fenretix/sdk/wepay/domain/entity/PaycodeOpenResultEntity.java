/*
 * Carries a pay-code open or close result and turns its payCodeSwitch string into a boolean in
 * toBean, alongside the base status fields.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeOpenResultBean;
import com.fenretix.utils.extentions.StringX;

public class PaycodeOpenResultEntity extends PaycodeBaseResultEntity {

    private final String payCodeSwitch;

    public PaycodeOpenResultEntity(String payCodeSwitch,
                                   String status, String code, String cause, String error) {

        super(status, code, cause, error);

        this.payCodeSwitch = payCodeSwitch;

    }

    public PaycodeOpenResultBean toBean() {

        // payCodeSwitch goes through StringX.orEmpty before equalsIgnoreCase is called on the
        // result. "open" or "OPEN" yields true, and any other text yields false.
        return new PaycodeOpenResultBean(StringX.orEmpty(payCodeSwitch).equalsIgnoreCase("OPEN"),
                StringX.orEmpty(getStatus()),
                StringX.orEmpty(getCode()),
                StringX.orEmpty(getCause()),
                StringX.orEmpty(getError())
        );
    }
}
