package com.fenretix.sdk.wepay.domain.bo;

/**
 * Asks for the order the shown pay code was used for.
 */
public class PaycodeQueryOrderTokenBO extends EncryptionBO {

    /**
     * 钱包ID
     */
    private final String walletId;

    public PaycodeQueryOrderTokenBO(String walletId) {
        // Encryption defaults to true.
        super(true);
        this.walletId = walletId;
    }
}
