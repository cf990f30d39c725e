package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pay-code opening step of the own-paycode business. Sent through a Parcel as its ordinal, so new constants go at the end.
 */
public enum CheckPaycodeType implements Parcelable {
    UNKNOWN,
    /**
     * 验证密码后开通付款码
     */
    CHECK_OPENING,
    /**
     * 付款码已开通
     */
    ENABLE,
    /**
     * 付款码已关闭
     */
    DISABLE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Creator<CheckPaycodeType> CREATOR = new Creator<CheckPaycodeType>() {
        @Override
        public CheckPaycodeType createFromParcel(Parcel in) {
            return CheckPaycodeType.values()[in.readInt()];
        }

        @Override
        public CheckPaycodeType[] newArray(int size) {
            return new CheckPaycodeType[size];
        }
    };
}
