/*
 * Request carrying a phone number, a captcha id with its answer, and the binding type.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class BindCardPhoneSmsBO extends EncryptionBO {

    /**
     * 手机号
     */
    private final String phoneNumber;
    /**
     * 图形验证码ID
     */
    private final String kaptchaId;
    /**
     * 验证码
     */
    private final String captcha;
    /**
     * 绑卡类型
     */
    private final String businessType;

    /**
     * The encryption flag defaults to true. Note that kaptchaId comes before captcha here, the
     * reverse of AuthenticationModelBO.
     */
    public BindCardPhoneSmsBO(String phoneNumber, String kaptchaId, String captcha, String businessType) {
        this(true, phoneNumber, kaptchaId, captcha, businessType);
    }

    public BindCardPhoneSmsBO(boolean encryption, String phoneNumber, String kaptchaId, String captcha, String businessType) {
        super(encryption);
        this.phoneNumber = phoneNumber;
        this.kaptchaId = kaptchaId;
        this.captcha = captcha;
        this.businessType = businessType;
    }
}
