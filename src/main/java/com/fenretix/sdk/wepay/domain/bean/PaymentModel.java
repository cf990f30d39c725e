/*
 * Lists the payment modes and converts them from strings and across Parcels. A Parcel carries only
 * the constant's ordinal, so reordering or inserting constants changes what already written
 * parcels decode to.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.annotation.Description;

public enum PaymentModel implements Parcelable {
    @Description("全部")
    ALL,
    @Description("余额")
    BALANCE,
    @Description("银行卡, 非充值且非提现中使用")
    BANK_CARD,
    @Description("固定卡,默认使用卡列表第一张可用的卡")
    FIX_CARD;

    public static final Creator<PaymentModel> CREATOR = new Creator<PaymentModel>() {
        @Override
        public PaymentModel createFromParcel(Parcel source) {
            // Indexes values() by the ordinal written in writeToParcel; an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            return PaymentModel.values()[source.readInt()];
        }

        @Override
        public PaymentModel[] newArray(int size) {
            return new PaymentModel[size];
        }
    };

    /**
     * Matches the exact constant name, so "BALANCE" gives BALANCE; null, lowercase or unknown
     * names fail valueOf, are logged as a warning and fall back to ALL.
     */
    public static PaymentModel toEnum(String payMode) {
        try {
            return PaymentModel.valueOf(payMode);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", payMode, "PaymentModel"));
        }
        return PaymentModel.ALL;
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
