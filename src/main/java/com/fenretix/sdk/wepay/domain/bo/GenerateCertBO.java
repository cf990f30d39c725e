/*
 * Request carrying a device description, an ID card number, a captcha answer with its id, and the
 * OS version.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class GenerateCertBO extends EncryptionBO {

    /**
     * 设备编号信息
     */
    private final java.lang.String deviceDesc;

    /**
     * 身份证号码
     */
    private final java.lang.String idCardNo;

    /**
     * 图片验证码
     */
    private final java.lang.String captcha;

    /**
     * 图片验证码id
     */
    private final java.lang.String kaptchaId;
    private final String osVersion;

    /**
     * The only constructor, so every caller must choose the encryption flag. The fully qualified
     * java.lang.String parameters are the same type as plain String.
     */
    public GenerateCertBO(boolean encryption, java.lang.String deviceDesc, java.lang.String idCardNo, java.lang.String captcha, java.lang.String kaptchaId, String osVersion) {
        super(encryption);
        this.deviceDesc = deviceDesc;
        this.idCardNo = idCardNo;
        this.captcha = captcha;
        this.kaptchaId = kaptchaId;
        this.osVersion = osVersion;
    }
}
