/*
 * Request for the card list, carrying a token and an auth type.
 */
package com.fenretix.sdk.wepay.domain.bo;

/**
 * 获取卡列表BO
 */
public class AllCardListBO extends EncryptionBO {

    private final String token;

    private final String payAuthType;

    /**
     * 获取卡列表
     *
     * @param token 认证码信息
     */
    @SuppressWarnings("unused")
    public AllCardListBO(String token, String payAuthType) {
        // Defaults the encryption flag to true; the three-argument form lets callers choose it.
        this(true, token, payAuthType);
    }

    /**
     * 获取卡列表
     *
     * @param encryption 是否启用加密
     * @param token      认证码信息
     */
    public AllCardListBO(boolean encryption, String token, String payAuthType) {
        super(encryption);
        this.token = token;
        this.payAuthType = payAuthType;
    }
}
