/*
 * Carries the raw text the server returns for one recognized side of an identity card and converts
 * it into an OcrResultBean. Every field is final and set only by the constructor, so an instance
 * is a fixed snapshot of one response.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * Identity card fields read by the server from one side of the card.
 */
public final class OcrResultEntity implements Serializable {
    private final String orderStatus;
    private final String idCardNumber;
    private final String period;
    private final String address;
    private final String birthday;
    private final String issue;
    private final String nation;
    private final String sex;

    /**
     * Arguments are stored as given, without checks, so any of them may be null.
     */
    public OcrResultEntity(String orderStatus, String idCardNumber, String period, String address, String birthday, String issue, String nation, String sex) {
        this.orderStatus = orderStatus;
        this.idCardNumber = idCardNumber;
        this.period = period;
        this.address = address;
        this.birthday = birthday;
        this.issue = issue;
        this.nation = nation;
        this.sex = sex;
    }

    /**
     * The bean takes the fields in the constructor's order: status goes through
     * MerchantStatus.toEnum and every other field through StringX.orEmpty. All but status are
     * String, so swapping two of them here would still compile but mix up fields.
     */
    public OcrResultBean toBean() {
        return new OcrResultBean(
                MerchantStatus.toEnum(orderStatus),
                StringX.orEmpty(idCardNumber),
                StringX.orEmpty(period),
                StringX.orEmpty(address),
                StringX.orEmpty(birthday),
                StringX.orEmpty(issue),
                StringX.orEmpty(nation),
                StringX.orEmpty(sex)
        );
    }
}
