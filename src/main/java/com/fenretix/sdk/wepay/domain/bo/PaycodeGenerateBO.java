package com.fenretix.sdk.wepay.domain.bo;

/**
 * Asks for a new batch of pay codes.
 */
public class PaycodeGenerateBO extends EncryptionBO {

    /**
     * 当前展示的付款码，没有则为空
     */
    private final String payCode;

    public PaycodeGenerateBO(String payCode) {
        // Encryption defaults to true.
        super(true);
        this.payCode = payCode;
    }
}
