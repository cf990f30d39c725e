/*
 * Request carrying a secret key together with a device description and OS version.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class AutoGenerateCertBySecretKeyBO extends EncryptionBO {

    /**
     * 秘钥
     */
    private final String secretKey;
    /**
     * 设备信息
     */
    private final String deviceDesc;

    private final String osVersion;

    /**
     * Unlike most request objects here, the short constructor sets the encryption flag to false,
     * not true.
     */
    public AutoGenerateCertBySecretKeyBO(String secretKey, String deviceDesc, String osVersion) {
        this(false, secretKey, deviceDesc, osVersion);
    }

    public AutoGenerateCertBySecretKeyBO(boolean encryption, String secretKey, String deviceDesc, String osVersion) {
        super(encryption);
        this.secretKey = secretKey;
        this.deviceDesc = deviceDesc;
        this.osVersion = osVersion;
    }
}
