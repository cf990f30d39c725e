/*
 * Immutable set of real-name details, returned with a merchant status. The name and ID number
 * arrive as the server's display texts and are stored untouched. Every field is set once by the
 * constructor and read only through getters. Nothing is validated or defaulted, so a null passed
 * in comes back as null.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Real-name details of the wallet holder.
 */
public final class UserInfoResultBean {

    private final MerchantStatus status;

    private final String nameDesc;

    private final String idCardNoDesc;

    private final String idCardType;

    /**
     * Validity of the ID card as text, kept as received and not parsed into a date.
     */
    private final String idCardValidity;

    private final String nationality;

    /**
     * 身份证照片状态, 例如 "已上传" 或 "已过期"
     */
    private final String idCardPicStatus;

    public UserInfoResultBean(MerchantStatus status, String nameDesc, String idCardNoDesc, String idCardType, String idCardValidity, String nationality, String idCardPicStatus) {
        this.status = status;
        this.nameDesc = nameDesc;
        this.idCardNoDesc = idCardNoDesc;
        this.idCardType = idCardType;
        this.idCardValidity = idCardValidity;
        this.nationality = nationality;
        this.idCardPicStatus = idCardPicStatus;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getIdCardType() {
        return idCardType;
    }

    public String getIdCardValidity() {
        return idCardValidity;
    }

    public String getNationality() {
        return nationality;
    }

    public String getIdCardPicStatus() {
        return idCardPicStatus;
    }
}
