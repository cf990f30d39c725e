package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Purpose of a password check. Sent through a Parcel as its ordinal, so new constants go at the end.
 */
public enum CheckPasswordType implements Parcelable {
    UNKNOWN(""),

    BIND_BANK_CARD("绑定银行卡"),

    UNBIND_BANK_CARD("解绑银行卡"),

    FORGET_PAYMENT_PASSWORD("找回支付密码"),

    MODIFY_PAYMENT_PASSWORD("修改支付密码");

    private final String desc;

    CheckPasswordType(String desc) {
        this.desc = desc;
    }

    /**
     * Title shown on the password check page for this purpose.
     */
    public String getDesc() {
        return desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Creator<CheckPasswordType> CREATOR = new Creator<CheckPasswordType>() {
        @Override
        public CheckPasswordType createFromParcel(Parcel in) {
            return CheckPasswordType.values()[in.readInt()];
        }

        @Override
        public CheckPasswordType[] newArray(int size) {
            return new CheckPasswordType[size];
        }
    };
}
