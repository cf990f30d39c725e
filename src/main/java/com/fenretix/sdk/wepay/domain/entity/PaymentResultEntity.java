/*
 * Represents a payment response as Gson reads it and converts it in toBean into a
 * PaymentResultBean with typed fields. Status, code, result status and pay-auth type are each
 * mapped by their own toEnum. cause goes through StringX.causeOnNetBean with a check of whether
 * status parsed to SUCCESS.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.PaymentResultBean;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class PaymentResultEntity implements Serializable {
    private final String status;
    private final String code;
    private final String errorMessage;
    private final String cause;

    private final String payAuthType;
    /**
     * Gson writes this field as resultStatus but reads any of the listed alternate names into it,
     * so order, withholding, transfer, online-pay and app-pay responses all share one field. If a
     * JSON object holds more than one of these names, the one Gson processes last wins.
     */
    @SerializedName(alternate = {"orderStatus", "withholdingStatus", "transferStatus", "onlinePayStatus", "appPayStatus"}, value = "resultStatus")
    private final String resultStatus;
    /**
     * This is a primitive, so it can never be null, and it is handed to the bean unchanged.
     */
    private final int errorCount;

    public PaymentResultEntity(String status, String code,
                               String errorMessage,
                               String cause,
                               String resultStatus,
                               String payAuthType,
                               int errorCount) {
        this.status = status;
        this.code = code;
        this.errorMessage = errorMessage;
        this.cause = cause;
        this.resultStatus = resultStatus;
        this.payAuthType = payAuthType;
        this.errorCount = errorCount;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPayAuthType() {
        return payAuthType;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getStatus() {
        return status;
    }

    public PaymentResultBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // resultStatus is mapped through StatusBizProxy, which is a different enum from the
        // MerchantStatus used for the top-level status.
        StatusBizProxy proxy = StatusBizProxy.toEnum(resultStatus);
        return new PaymentResultBean(
                status
                , ErrorCode.toEnum(code)
                , StringX.orEmpty(errorMessage)
                , StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS)
                , proxy
                , PayAuthTypeBizProxy.toEnum(payAuthType)
                , errorCount);
    }
}
