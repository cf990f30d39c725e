/*
 * Carries the answer to opening or closing the pay code: the resulting payCodeSwitch, on top of
 * the common pay-code result fields. It parcels the base fields first and then the switch as one
 * byte.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of opening or closing the pay code.
 */
public final class PaycodeOpenResultBean extends PaycodeBaseResultBean {

    /**
     * Android rebuilds the bean through this field, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<PaycodeOpenResultBean> CREATOR = new Parcelable.Creator<PaycodeOpenResultBean>() {
        @Override
        public PaycodeOpenResultBean createFromParcel(Parcel in) {
            return new PaycodeOpenResultBean(in);
        }

        @Override
        public PaycodeOpenResultBean[] newArray(int size) {
            return new PaycodeOpenResultBean[size];
        }
    };

    /**
     * True when the pay code is switched on after the request, as reported by the server.
     */
    private final boolean payCodeSwitch;

    public PaycodeOpenResultBean(boolean payCodeSwitch, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.payCodeSwitch = payCodeSwitch;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodeOpenResultBean(Parcel in) {
        super(in);
        // The switch was written as a byte after the base fields; any non-zero value reads as
        // true.
        this.payCodeSwitch = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written before the switch byte, matching the read order in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.payCodeSwitch ? 1 : 0));
    }

    public boolean isPayCodeSwitch() {
        return payCodeSwitch;
    }
}
