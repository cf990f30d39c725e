/*
 * Holds a request id for EncryptionBO; the one-argument constructor always passes true as the
 * encrypted flag.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class UserInfoBO extends EncryptionBO {
    private final String requestId;

    public UserInfoBO(String requestId) {
        this(true, requestId);
    }

    public UserInfoBO (boolean encrypted, String requestId) {
        super(encrypted);
        this.requestId = requestId;
    }
}
