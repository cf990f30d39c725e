package com.fenretix.sdk.wepay.domain.bo;

/**
 * Confirms a payment with the SMS code the user received.
 */
public class KaptchaPaymentBO extends EncryptionBO {

    private final String token;

    /**
     * 短信验证码
     */
    private final String kaptchaCode;

    public KaptchaPaymentBO(String token, String kaptchaCode) {
        // Encryption defaults to true.
        super(true);
        this.token = token;
        this.kaptchaCode = kaptchaCode;
    }
}
