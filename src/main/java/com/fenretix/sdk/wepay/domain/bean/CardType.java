/*
 * Lists the card kinds, each with a display label, and travels through a Parcel as its ordinal.
 * toEnum maps a name to a constant, falls back to UNKNOWN, and records the unmatched name in
 * UNKNOWN's temp field, which every caller shares.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.StringX;

public enum CardType implements Parcelable {

    DEBIT_CARD("借记卡"),

    CREDIT_CARD("信用卡"),

    BALANCE("余额"),

    UNKNOWN("");

    /**
     * Delegates with StringX.empty() as the starting temp value.
     */
    CardType(String label) {
        this(label, StringX.empty());
    }

    CardType(String label, String temp) {
        this.label = label;
        this.temp = temp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as the ordinal, so constant order is part of both the parcel format and the
        // stored BANK_CARD_TYPE column.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<CardType> CREATOR = new Creator<CardType>() {
        @Override
        public CardType createFromParcel(Parcel in) {
            // values()[...] throws ArrayIndexOutOfBoundsException for an out-of-range int.
            return CardType.values()[in.readInt()];
        }

        @Override
        public CardType[] newArray(int size) {
            return new CardType[size];
        }
    };

    /**
     * valueOf throws for a null or unmatched name. The failure is logged and the name is kept in
     * UNKNOWN's temp, so the last unmatched name stays visible to all callers until another one
     * replaces it.
     */
    public static CardType toEnum(String name) {
        try {
            return CardType.valueOf(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum",
                    name,
                    "CardType"));
            UNKNOWN.setTemp(name);
        }

        return UNKNOWN;
    }

    public String getLabel() {
        return label;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    private final String label;

    private String temp;

}
