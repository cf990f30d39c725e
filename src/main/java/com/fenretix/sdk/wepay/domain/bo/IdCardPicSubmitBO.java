/*
 * Request carrying both sides of an ID card as base64 text, each with its own suffix. It also
 * carries text fields for address, birthday, card number, issue, nation, period and sex, plus a
 * request id. Every field is final, and a getter exposes each one.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class IdCardPicSubmitBO extends EncryptionBO {

    private final String requestId;

    private final String address;

    /**
     * Base64 image text for the back; its suffix is kept separately in backBase64Suffix.
     */
    private final String backBase64;

    private final String backBase64Suffix;

    /**
     * Stored as given; no date format is checked here.
     */
    private final String birthday;

    /**
     * Base64 image text for the front; its suffix is kept separately in frontBase64Suffix.
     */
    private final String frontBase64;

    private final String frontBase64Suffix;

    private final String idCardNumber;

    private final String issue;

    private final String nation;

    private final String period;

    private final String sex;

    /**
     * Sets the encryption flag to true and forwards the twelve strings in the same order. Because
     * all of them are Strings, swapping two arguments compiles but sends the wrong values.
     */
    @SuppressWarnings("all")
    public IdCardPicSubmitBO(String requestId,
                             String address,
                             String backBase64,
                             String backBase64Suffix,
                             String birthday,
                             String frontBase64,
                             String frontBase64Suffix,
                             String idCardNumber,
                             String issue,
                             String nation,
                             String period,
                             String sex) {
        this(true, requestId, address, backBase64, backBase64Suffix, birthday, frontBase64, frontBase64Suffix, idCardNumber, issue, nation, period, sex);
    }

    /**
     * Takes the encryption flag first, then assigns each argument to the field of the same name
     * without any checks.
     */
    public IdCardPicSubmitBO(boolean encryption,
                             String requestId,
                             String address,
                             String backBase64,
                             String backBase64Suffix,
                             String birthday,
                             String frontBase64,
                             String frontBase64Suffix,
                             String idCardNumber,
                             String issue,
                             String nation,
                             String period,
                             String sex) {
        super(encryption);
        this.requestId = requestId;
        this.address = address;
        this.backBase64 = backBase64;
        this.backBase64Suffix = backBase64Suffix;
        this.birthday = birthday;
        this.frontBase64 = frontBase64;
        this.frontBase64Suffix = frontBase64Suffix;
        this.idCardNumber = idCardNumber;
        this.issue = issue;
        this.nation = nation;
        this.period = period;
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public String getBackBase64() {
        return backBase64;
    }

    public String getBackBase64Suffix() {
        return backBase64Suffix;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getFrontBase64() {
        return frontBase64;
    }

    public String getFrontBase64Suffix() {
        return frontBase64Suffix;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public String getIssue() {
        return issue;
    }

    public String getNation() {
        return nation;
    }

    public String getPeriod() {
        return period;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSex() {
        return sex;
    }
}
