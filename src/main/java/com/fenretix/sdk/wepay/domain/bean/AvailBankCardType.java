package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.annotation.Description;

/**
 * Card types a business accepts. Parcelled by ordinal, and CardBean stores the ordinal in the
 * database, so new constants go at the end.
 */
public enum AvailBankCardType implements Parcelable {
    @Description("借记卡和信用卡")
    ALL,
    @Description("仅借记卡")
    DEBIT_CARD,
    @Description("仅信用卡")
    CREDIT_CARD,
    UNKNOWN;

    public static final Creator<AvailBankCardType> CREATOR = new Creator<AvailBankCardType>() {
        @Override
        public AvailBankCardType createFromParcel(Parcel in) {
            return AvailBankCardType.values()[in.readInt()];
        }

        @Override
        public AvailBankCardType[] newArray(int size) {
            return new AvailBankCardType[size];
        }
    };

    /**
     * A null or unknown name logs a warning and returns UNKNOWN.
     */
    public static AvailBankCardType toEnum(String name) {
        try {
            return AvailBankCardType.valueOf(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum",
                    name,
                    "AvailBankCardType"));
        }

        return UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
