/*
 * Carries the raw string fields of a face-scan switch response and maps them to a
 * FaceSwitchResultInfoBean in toBean. Status is parsed once with MerchantStatus.toEnum and code
 * with ErrorCode.toEnum. deviceNo, faceScanSwitch, merchantId and walletId go through
 * StringX.orEmpty.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.FaceSwitchResultInfoBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public class FaceSwitchResultInfoEntity implements Serializable {

    private final String deviceNo;
    /**
     * The switch stays a string in the bean; toBean does not reduce it to a boolean, unlike the
     * payCodeSwitch handling in the paycode entities.
     */
    private final String faceScanSwitch;
    private final String merchantId;
    private final String status;
    private final String code;
    private final String cause;
    private final String walletId;

    public FaceSwitchResultInfoEntity(String deviceNo, String faceScanSwitch, String merchantId, String status, String code, String cause, String walletId) {
        this.deviceNo = deviceNo;
        this.faceScanSwitch = faceScanSwitch;
        this.merchantId = merchantId;
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.walletId = walletId;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getFaceScanSwitch() {
        return faceScanSwitch;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getStatus() {
        return status;
    }

    public String getWalletId() {
        return walletId;
    }

    public FaceSwitchResultInfoBean toBean() {
        // The local status shadows the field. The lambda given to causeOnNetBean captures this
        // parsed value, so the cause handling depends on whether the response status maps to
        // SUCCESS.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new FaceSwitchResultInfoBean(StringX.orEmpty(deviceNo),
                StringX.orEmpty(faceScanSwitch),
                StringX.orEmpty(merchantId),
                status,
                ErrorCode.toEnum(code),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                StringX.orEmpty(walletId)
        );
    }

}
