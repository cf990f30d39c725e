/*
 * Request for password operations, built only through the static factories because both
 * constructors are private.
 */
package com.fenretix.sdk.wepay.domain.bo;

/**
 * 用来封装：token,payPassWord,originalPayPassWord
 */
public class PasswordBO extends EncryptionBO {

    private final String token;

    /**
     * 验证或者设置的密码
     */
    private final String payPassWord;

    /**
     * 原支付密码
     */
    private final String originalPayPassWord;

    /**
     * All four factories go through here, so every PasswordBO has the encryption flag set to true.
     */
    @SuppressWarnings("all")
    private PasswordBO(String token, String payPassWord, String originalPayPassWord) {
        this(true, token, payPassWord, originalPayPassWord);
    }


    private PasswordBO(boolean encryption, String token, String payPassWord, String originalPayPassWord) {
        super(encryption);
        this.token = token;
        this.payPassWord = payPassWord;
        this.originalPayPassWord = originalPayPassWord;
    }

    /**
     * Checking and setup build the same shape: only payPassWord is set, and token and original
     * password are null.
     */
    public static PasswordBO checkPassword(String payPassword) {
        return new PasswordBO(null, payPassword, null);
    }

    /**
     * Sends the token with the new password; originalPayPassWord stays null.
     */
    public static PasswordBO forgetPassword(String token, String payPassWord) {
        return new PasswordBO(token, payPassWord, null);
    }

    /**
     * Sends the new and the original password; token stays null.
     */
    public static PasswordBO modifyPassword(String payPassWord, String originalPayPassWord) {
        return new PasswordBO(null, payPassWord, originalPayPassWord);
    }

    public static PasswordBO setupPassword(String password) {
        return new PasswordBO(null, password, null);
    }
}
