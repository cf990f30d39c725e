/*
 * Carries the pay-code agreement's name and link on top of the status, code, cause and error that
 * every pay-code result holds. It parcels the base fields first and its own two strings after
 * them.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pay-code agreement name and link.
 */
public final class PaycodeAgreementResultBean extends PaycodeBaseResultBean {

    /**
     * The base class is abstract, so each concrete subclass declares its own CREATOR to rebuild
     * the right type.
     */
    public static final Parcelable.Creator<PaycodeAgreementResultBean> CREATOR = new Parcelable.Creator<PaycodeAgreementResultBean>() {
        @Override
        public PaycodeAgreementResultBean createFromParcel(Parcel in) {
            return new PaycodeAgreementResultBean(in);
        }

        @Override
        public PaycodeAgreementResultBean[] newArray(int size) {
            return new PaycodeAgreementResultBean[size];
        }
    };

    private final String agreementName;

    private final String agreementUrl;

    /**
     * The four trailing strings go unchanged to the base class, which keeps them as the server
     * sent them.
     */
    public PaycodeAgreementResultBean(String agreementName, String agreementUrl, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.agreementName = agreementName;
        this.agreementUrl = agreementUrl;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodeAgreementResultBean(Parcel in) {
        // The base fields were written first, so super(in) must consume them before the two
        // agreement strings are read.
        super(in);
        this.agreementName = in.readString();
        this.agreementUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the base fields before the agreement strings keeps the layout the Parcel
        // constructor expects.
        super.writeToParcel(dest, flags);
        dest.writeString(this.agreementName);
        dest.writeString(this.agreementUrl);
    }
}
