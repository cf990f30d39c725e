/*
 * Request carrying one device number; the one-argument constructor sets the encryption flag to
 * true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class DeleteCertBO extends EncryptionBO {

    private final String delDeviceNo;

    public DeleteCertBO(String delDeviceNo) {
        this(true, delDeviceNo);
    }

    public DeleteCertBO(boolean encryption, String delDeviceNo) {
        super(encryption);
        this.delDeviceNo = delDeviceNo;
    }
}
