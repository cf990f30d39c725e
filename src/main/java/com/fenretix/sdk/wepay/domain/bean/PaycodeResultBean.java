package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One pay code of a batch. Codes sort by expiry, earliest first, which is the order they are shown in.
 */
public final class PaycodeResultBean implements Parcelable, Comparable<PaycodeResultBean> {

    public static final Parcelable.Creator<PaycodeResultBean> CREATOR = new Parcelable.Creator<PaycodeResultBean>() {
        @Override
        public PaycodeResultBean createFromParcel(Parcel in) {
            return new PaycodeResultBean(in);
        }

        @Override
        public PaycodeResultBean[] newArray(int size) {
            return new PaycodeResultBean[size];
        }
    };

    /**
     * 付款码内容
     */
    private final String codeData;

    /**
     * 到期时间, yyyy-MM-dd HH:mm:ss
     */
    private final String expireTime;

    public PaycodeResultBean(String codeData, String expireTime) {
        this.codeData = codeData;
        this.expireTime = expireTime;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodeResultBean(Parcel in) {
        this.codeData = in.readString();
        this.expireTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.codeData);
        dest.writeString(this.expireTime);
    }

    /**
     * Expiry texts share one fixed-width format, so text order is time order.
     */
    @Override
    public int compareTo(PaycodeResultBean o) {
        return expireTime.compareTo(o.expireTime);
    }

    public String getCodeData() {
        return codeData;
    }

    public String getExpireTime() {
        return expireTime;
    }
}
