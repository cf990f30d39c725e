/*
 * Holds a token string for EncryptionBO; the one-argument constructor always passes true as the
 * encrypted flag.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class ValidateTokenBO extends EncryptionBO {
    private final String token;

    public ValidateTokenBO(String token) {
        this(true, token);
    }

    public ValidateTokenBO (boolean encrypted, String token) {
        super(encrypted);
        this.token = token;
    }
}
