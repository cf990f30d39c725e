/*
 * Carries the answer to sending the identity SMS code: a status, the kaptchaId that names the sent
 * code, a cause message, and three texts describing the ID card number, name and mobile number.
 * Every field is set once by the constructor and read through getters.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Result of sending the identity SMS code, with the masked identity details to show.
 */
public final class AuthSmsResultBean {

    private final MerchantStatus status;

    private final String kaptchaId;

    private final String cause;

    /**
     * The three Desc fields hold the display texts exactly as the constructor received them. The
     * bean does no masking or formatting of its own.
     */
    private final String idCardNoDesc;

    private final String nameDesc;

    private final String mobileDesc;

    public AuthSmsResultBean(MerchantStatus status, String kaptchaId, String cause, String idCardNoDesc, String nameDesc, String mobileDesc) {
        this.status = status;
        this.kaptchaId = kaptchaId;
        this.cause = cause;
        this.idCardNoDesc = idCardNoDesc;
        this.nameDesc = nameDesc;
        this.mobileDesc = mobileDesc;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getCause() {
        return cause;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public String getMobileDesc() {
        return mobileDesc;
    }
}
