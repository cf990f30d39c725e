/*
 * Request carrying one photo string; the one-argument constructor sets the encryption flag to
 * true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class AuthPersonBO extends EncryptionBO {

    private final String photo;

    public AuthPersonBO(String photo) {
        this(true, photo);
    }

    public AuthPersonBO(boolean encryption, String photo) {
        super(encryption);
        this.photo = photo;
    }
}
