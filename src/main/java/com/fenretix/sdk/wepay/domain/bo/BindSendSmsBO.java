/*
 * Request holding one phone number; the one-argument constructor sets the encryption flag to true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class BindSendSmsBO extends EncryptionBO {

    /**
     * 手机号
     */
    private final String phoneNumber;

    public BindSendSmsBO(String phoneNumber) {
        this(true, phoneNumber);
    }

    public BindSendSmsBO(boolean encryption, String phoneNumber) {
        super(encryption);
        this.phoneNumber = phoneNumber;
    }
}
