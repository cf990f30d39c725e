package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the card in use is already bound to the wallet. Sent through a Parcel as its ordinal, so new constants go at the end.
 */
public enum BindCardStatus implements Parcelable {
    UNKNOWN,
    /**
     * 已绑定的卡
     */
    BIND,
    /**
     * 未绑定的新卡
     */
    UNBIND;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Creator<BindCardStatus> CREATOR = new Creator<BindCardStatus>() {
        @Override
        public BindCardStatus createFromParcel(Parcel in) {
            return BindCardStatus.values()[in.readInt()];
        }

        @Override
        public BindCardStatus[] newArray(int size) {
            return new BindCardStatus[size];
        }
    };
}
