/*
 * Request confirming a card binding: the binding id, a verification code, the credit-card expiry
 * year, month and CVV, and the binding type. All fields are final and set once by the full
 * constructor.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class BindCardConfirmBO extends EncryptionBO {

    /**
     * 卡绑定ID
     */
    private final String bindCardId;
    /**
     * 验证码
     */
    private final String kaptchaCode;

    /**
     * Credit-card expiry year, the counterpart of bankCardExpireMonth below.
     */
    @SuppressWarnings("all")
    private final String bankCardExpireYear;

    /**
     * 信用卡，有效月份
     */
    private final String bankCardExpireMonth;

    /**
     * 信用卡，cvv
     */
    private final String bankCardCvv;

    /**
     * 绑卡类型
     */
    private final String businessType;

    /**
     * Sets the encryption flag to true and forwards the arguments in the same order. Since year,
     * month and CVV are all Strings, swapping them at a call site compiles but sends wrong values.
     */
    @SuppressWarnings("all")
    public BindCardConfirmBO(String bindCardId,
                             String kaptchaCode,
                             String bankCardExpireYear,
                             String bankCardExpireMonth,
                             String bankCardCvv,
                             String businessType) {
        this(true, bindCardId, kaptchaCode, bankCardExpireYear, bankCardExpireMonth, bankCardCvv, businessType);
    }

    /**
     * The only constructor that takes the encryption flag, named banlEncryption here, and hands it
     * to EncryptionBO.
     */
    @SuppressWarnings("unused")
    public BindCardConfirmBO(boolean banlEncryption,
                             String bindCardId,
                             String kaptchaCode,
                             String bankCardExpireYear,
                             String bankCardExpireMonth,
                             String bankCardCvv,
                             String businessType) {
        super(banlEncryption);
        this.bindCardId = bindCardId;
        this.kaptchaCode = kaptchaCode;
        this.bankCardExpireYear = bankCardExpireYear;
        this.bankCardExpireMonth = bankCardExpireMonth;
        this.bankCardCvv = bankCardCvv;
        this.businessType = businessType;
    }
}
