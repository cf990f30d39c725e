/*
 * Carries the user profile the server returns: a status plus display texts for name, ID number, ID
 * type, validity, nationality and ID photo status. It converts these into a UserInfoResultBean,
 * and instances are fixed once built since every field is final.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.UserInfoResultBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class UserInfoResultEntity implements Serializable {
    private final String status;
    private final String nameDesc;
    private final String idCardNoDesc;
    private final String idCardType;
    private final String idCardValidity;
    private final String nationality;
    private final String idCardPicStatus;

    /**
     * Seven texts are stored as given, without checks. All share the String type, so each call
     * site must keep this exact order.
     */
    public UserInfoResultEntity(String status, String nameDesc, String idCardNoDesc, String idCardType, String idCardValidity, String nationality, String idCardPicStatus) {
        this.status = status;
        this.nameDesc = nameDesc;
        this.idCardNoDesc = idCardNoDesc;
        this.idCardType = idCardType;
        this.idCardValidity = idCardValidity;
        this.nationality = nationality;
        this.idCardPicStatus = idCardPicStatus;
    }

    /**
     * Only status becomes an enum, through MerchantStatus.toEnum. idCardPicStatus stays text and,
     * like the other fields, goes through StringX.orEmpty.
     */
    public UserInfoResultBean toBean() {
        return new UserInfoResultBean(
                MerchantStatus.toEnum(status),
                StringX.orEmpty(nameDesc),
                StringX.orEmpty(idCardNoDesc),
                StringX.orEmpty(idCardType),
                StringX.orEmpty(idCardValidity),
                StringX.orEmpty(nationality),
                StringX.orEmpty(idCardPicStatus)
        );
    }
}
