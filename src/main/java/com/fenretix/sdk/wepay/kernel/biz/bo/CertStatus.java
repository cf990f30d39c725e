package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Certificate state an evoke works in. Sent through a Parcel as its ordinal, so new constants go at the end.
 */
public enum CertStatus implements Parcelable {
    UNKNOWN,
    /**
     * 证书可用
     */
    SAFE,
    /**
     * 安装证书
     */
    INSTALL,
    /**
     * 更新证书
     */
    UPDATE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Creator<CertStatus> CREATOR = new Creator<CertStatus>() {
        @Override
        public CertStatus createFromParcel(Parcel in) {
            return CertStatus.values()[in.readInt()];
        }

        @Override
        public CertStatus[] newArray(int size) {
            return new CertStatus[size];
        }
    };
}
