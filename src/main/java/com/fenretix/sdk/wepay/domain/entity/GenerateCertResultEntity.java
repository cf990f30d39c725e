/*
 * Holds the raw strings of a certificate-generation response and converts them into a
 * GenerateCertResultBean in toBean. The strings are the device number, certificate token, pfx,
 * status, code, cause and an id-card-image flag. toBean parses status and code into enums and
 * turns the flag into a boolean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import android.text.TextUtils;

import com.fenretix.sdk.wepay.domain.bean.GenerateCertResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class GenerateCertResultEntity implements Serializable {
    private final String deviceNo;
    private final String cerToken;
    private final String pfx;
    private final String status;
    private final String code;
    private final String cause;
    /**
     * Kept as text here; toBean reads it as a boolean whose default, for a missing value, is true.
     */
    private final String needIdCardImg;

    public GenerateCertResultEntity(String deviceNo, String cerToken, String pfx, String status, String code, String cause, String needIdCardImg) {
        this.deviceNo = deviceNo;
        this.cerToken = cerToken;
        this.pfx = pfx;
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.needIdCardImg = needIdCardImg;
    }

    public String getCause() {
        return cause;
    }

    public String getCerToken() {
        return cerToken;
    }

    public String getCode() {
        return code;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getNeedIdCardImg() {
        return needIdCardImg;
    }

    public String getPfx() {
        return pfx;
    }

    public String getStatus() {
        return status;
    }

    /**
     * needIdCardImg becomes true when it is null or empty (TextUtils.isEmpty) or when it equals
     * "true" in any case. For example, null gives true and "TRUE" gives true, while "false" or
     * "yes" give false.
     */
    public GenerateCertResultBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new GenerateCertResultBean(StringX.orEmpty(deviceNo),
                StringX.orEmpty(cerToken),
                StringX.orEmpty(pfx),
                status,
                ErrorCode.toEnum(code),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                TextUtils.isEmpty(needIdCardImg) || Boolean.parseBoolean(needIdCardImg)
        );
    }

}
