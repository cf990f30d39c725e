/*
 * Holds the answer to switching face-scan payment on or off: the device, the switch value,
 * merchant and wallet ids, and a status, ErrorCode and cause. Every value is fixed at
 * construction.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;

/**
 * Result of switching face-scan payment on or off.
 */
public final class FaceSwitchResultInfoBean {

    private final String deviceNo;

    /**
     * The switch value is kept as the string the server sent, not a boolean, so callers test its
     * text.
     */
    private final String faceScanSwitch;

    private final String merchantId;

    private final MerchantStatus status;

    private final ErrorCode code;

    private final String cause;

    private final String walletId;

    public FaceSwitchResultInfoBean(String deviceNo, String faceScanSwitch, String merchantId, MerchantStatus status, ErrorCode code, String cause, String walletId) {
        this.deviceNo = deviceNo;
        this.faceScanSwitch = faceScanSwitch;
        this.merchantId = merchantId;
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.walletId = walletId;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getCause() {
        return cause;
    }
}
