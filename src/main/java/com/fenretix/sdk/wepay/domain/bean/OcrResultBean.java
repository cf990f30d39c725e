/*
 * Carries the identity card fields read from one side of the card. It holds the MerchantStatus of
 * the request plus the number, period, address, birthday, issuer, nation and sex as strings.
 * Because it implements Parcelable it can travel between Android components. writeToParcel writes
 * orderStatus first, then the seven strings in declaration order, and the Parcel constructor reads
 * them back in that same sequence. A side that lacks a field simply carries whatever string,
 * possibly null, the constructor received.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identity card fields read from one side of the card.
 */
public final class OcrResultBean implements Parcelable {

    /**
     * Android rebuilds the bean from a Parcel through this field, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<OcrResultBean> CREATOR = new Parcelable.Creator<OcrResultBean>() {
        @Override
        public OcrResultBean createFromParcel(Parcel in) {
            return new OcrResultBean(in);
        }

        @Override
        public OcrResultBean[] newArray(int size) {
            return new OcrResultBean[size];
        }
    };

    private final MerchantStatus orderStatus;

    private final String idCardNumber;

    private final String period;

    private final String address;

    private final String birthday;

    private final String issue;

    private final String nation;

    private final String sex;

    public OcrResultBean(MerchantStatus orderStatus, String idCardNumber, String period, String address, String birthday, String issue, String nation, String sex) {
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
     * Reads the fields in the order writeToParcel writes them.
     */
    public OcrResultBean(Parcel in) {
        // The class loader of MerchantStatus lets the Parcel find that class's CREATOR. If a null
        // status was written, this reads back null.
        this.orderStatus = in.readParcelable(MerchantStatus.class.getClassLoader());
        this.idCardNumber = in.readString();
        this.period = in.readString();
        this.address = in.readString();
        this.birthday = in.readString();
        this.issue = in.readString();
        this.nation = in.readString();
        this.sex = in.readString();
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name before the object, which is why the reading side
        // needs a class loader rather than a CREATOR. The flags are passed on unchanged to the
        // nested status.
        dest.writeParcelable(this.orderStatus, flags);
        dest.writeString(this.idCardNumber);
        dest.writeString(this.period);
        dest.writeString(this.address);
        dest.writeString(this.birthday);
        dest.writeString(this.issue);
        dest.writeString(this.nation);
        dest.writeString(this.sex);
    }

    public MerchantStatus getOrderStatus() {
        return orderStatus;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public String getPeriod() {
        return period;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getIssue() {
        return issue;
    }

    public String getNation() {
        return nation;
    }

    public String getSex() {
        return sex;
    }
}
