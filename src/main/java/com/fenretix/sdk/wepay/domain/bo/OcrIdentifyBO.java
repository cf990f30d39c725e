/*
 * Request carrying a base64 image with its suffix, a type string and a request id.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class OcrIdentifyBO extends EncryptionBO {

    private final String imageBase64;

    private final String requestId;

    private final String suffix;

    private final String type;

    /**
     * The encryption flag defaults to true; the five-argument form sets it explicitly.
     */
    public OcrIdentifyBO(String imageBase64, String requestId, String suffix, String type) {
        this(true, imageBase64, requestId, suffix, type);
    }

    public OcrIdentifyBO(boolean encryption, String imageBase64, String requestId, String suffix, String type) {
        super(encryption);
        this.imageBase64 = imageBase64;
        this.requestId = requestId;
        this.suffix = suffix;
        this.type = type;
    }
}
