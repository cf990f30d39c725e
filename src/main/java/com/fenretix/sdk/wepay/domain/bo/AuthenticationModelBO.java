/*
 * Request pairing an ID card number with a captcha answer and the id of the captcha it answers.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class AuthenticationModelBO extends EncryptionBO {

    /**
     * 身份证号码
     */
    private final String idCardNo;
    /**
     * 验证码
     */

    private final String captcha;

    /**
     * 验证码的id
     */

    private final String kaptchaId;

    /**
     * The encryption flag defaults to true; the four-argument form takes it explicitly.
     */
    public AuthenticationModelBO(String idCardNo, String captcha, String kaptchaId) {
        this(true, idCardNo, captcha, kaptchaId);
    }

    public AuthenticationModelBO(boolean encryption, String idCardNo, String captcha, String kaptchaId) {
        super(encryption);
        this.idCardNo = idCardNo;
        this.captcha = captcha;
        this.kaptchaId = kaptchaId;
    }
}
