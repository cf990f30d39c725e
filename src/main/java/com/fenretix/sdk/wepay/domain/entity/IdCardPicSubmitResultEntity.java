/*
 * Holds the server's answer to an ID-card photo submission, an order status text and a tips
 * message, and converts it into an IdCardPicSubmitResultBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.IdCardPicSubmitResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class IdCardPicSubmitResultEntity implements Serializable {
    private final String orderStatus;
    private final String tipsMessage;

    public IdCardPicSubmitResultEntity(String orderStatus, String tipsMessage) {
        this.orderStatus = orderStatus;
        this.tipsMessage = tipsMessage;
    }

    /**
     * The status goes through MerchantStatus.toEnum and the message through StringX.orEmpty; the
     * entity itself is left unchanged.
     */
    public IdCardPicSubmitResultBean toBean() {
        return new IdCardPicSubmitResultBean(
                MerchantStatus.toEnum(orderStatus),
                StringX.orEmpty(tipsMessage)
        );
    }
}
