/*
 * Request holding one agreement id; its only constructor passes false to EncryptionBO.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class AgreementConfirmBO extends EncryptionBO {

    private String agreementId;

    public AgreementConfirmBO(String agreementId) {
        super(false);
        this.agreementId = agreementId;
    }
}
