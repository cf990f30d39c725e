package com.fenretix.sdk.wepay.domain.bo;

/**
 * Opens the pay code with the verified payment password.
 */
public class PaycodeOpenBO extends EncryptionBO {

    /**
     * 验证通过的支付密码
     */
    private final String payPassWord;

    public PaycodeOpenBO(String payPassWord) {
        // Encryption defaults to true.
        super(true);
        this.payPassWord = payPassWord;
    }
}
