/*
 * Request carrying an ID card number; the one-argument constructor sets the encryption flag to
 * true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class AuthenticationIdNumBO extends EncryptionBO {

    private final String idCardNo;

    public AuthenticationIdNumBO(String idCardNo) {
        this(true, idCardNo);
    }

    public AuthenticationIdNumBO(boolean encryption, String idCardNo) {
        super(encryption);
        this.idCardNo = idCardNo;
    }
}
