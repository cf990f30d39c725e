/*
 * Holds a generated certificate for the wallet: the device number, a cerToken, the pfx data and
 * the status, code and cause of the request. It also says whether an ID card upload is still
 * required.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Generated certificate: pfx is the Base64 PKCS#12 of the wallet.
 */
public final class GenerateCertResultBean {

    private final String deviceNo;

    private final String cerToken;

    private final String pfx;

    private final MerchantStatus status;

    private final ErrorCode code;

    private final String cause;

    /**
     * When true, an ID card upload is needed before the flow can go on; the flag is read through
     * isNeedUploadIdCard.
     */
    private final boolean needUploadIdCard;

    public GenerateCertResultBean(String deviceNo, String cerToken, String pfx, MerchantStatus status, ErrorCode code, String cause, boolean needUploadIdCard) {
        this.deviceNo = deviceNo;
        this.cerToken = cerToken;
        this.pfx = pfx;
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.needUploadIdCard = needUploadIdCard;
    }

    public String getPfx() {
        return pfx;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public String getCause() {
        return cause;
    }

    public boolean isNeedUploadIdCard() {
        return needUploadIdCard;
    }
}
