/*
 * Request carrying one face photo string; the one-argument constructor sets the encryption flag to
 * true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class FaceSwitchBO extends EncryptionBO {

    private final String facePhoto;

    public FaceSwitchBO(String facePhoto) {
        this(true, facePhoto);
    }

    public FaceSwitchBO(boolean encryption, String facePhoto) {
        super(encryption);
        this.facePhoto = facePhoto;
    }
}
