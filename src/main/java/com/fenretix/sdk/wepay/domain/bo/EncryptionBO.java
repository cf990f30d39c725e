package com.fenretix.sdk.wepay.domain.bo;

/**
 * Base of the request bodies. The flag goes out as the JSON key "isEncryption", which
 * WbxRewriteRequestBody reads and removes to decide whether the body is sent encrypted.
 */
public class EncryptionBO {

    private final boolean isEncryption;

    public EncryptionBO(boolean encryption) {
        this.isEncryption = encryption;
    }

    /**
     * Empty body that is sent encrypted.
     */
    public static EncryptionBO enable() {
        return new EncryptionBO(true);
    }

    /**
     * Empty body that is sent in plain text.
     */
    public static EncryptionBO disable() {
        return new EncryptionBO(false);
    }
}
