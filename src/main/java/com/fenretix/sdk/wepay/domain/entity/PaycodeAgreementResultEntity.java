/*
 * Adds an agreement name and URL to the status, code, cause and error kept by
 * PaycodeBaseResultEntity. toBean copies all six values into a PaycodeAgreementResultBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeAgreementResultBean;
import com.fenretix.utils.extentions.StringX;

public class PaycodeAgreementResultEntity extends PaycodeBaseResultEntity {
    private final String agreementName;
    private final String agreementUrl;

    public PaycodeAgreementResultEntity(String agreementName, String agreementUrl, String status, String code, String cause, String error) {
        super(status,code,cause,error);

        this.agreementName = agreementName;
        this.agreementUrl = agreementUrl;
    }


    /**
     * Unlike the entities that use MerchantStatus, status and code stay plain strings here, each
     * passed through StringX.orEmpty rather than parsed into an enum.
     */
    public PaycodeAgreementResultBean toBean() {
        return new PaycodeAgreementResultBean(
            StringX.orEmpty(agreementName),
            StringX.orEmpty(agreementUrl),
            StringX.orEmpty(getStatus()),
            StringX.orEmpty(getCode()),
            StringX.orEmpty(getCause()),
            StringX.orEmpty(getError()));
    }
}
