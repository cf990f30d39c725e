/*
 * Holds the result of generating a payment code: current, expiry and creation time strings, a
 * refresh interval, a display switch and the list of code entries, on top of the result codes kept
 * by the parent class. Instances move between Android components as a Parcelable, so the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, parent fields
 * first. All fields are final and set once by either constructor.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 支付码生成之后返回的实体
 */
public class PaycodeGenerateResultBean extends PaycodeBaseResultBean {

    /**
     * Android uses this creator to rebuild single instances and typed arrays from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<PaycodeGenerateResultBean> CREATOR = new Parcelable.Creator<PaycodeGenerateResultBean>() {
        @Override
        public PaycodeGenerateResultBean createFromParcel(Parcel parcel) {
            return new PaycodeGenerateResultBean(parcel);
        }

        @Override
        public PaycodeGenerateResultBean[] newArray(int i) {
            return new PaycodeGenerateResultBean[i];
        }
    };

    /**
     * 当前时间
     */
    private final String currentTime;
    /**
     * 到期时间：支付码有效时间
     */
    private final String expireTime;
    /**
     * 支付码生成时间
     */
    private final String createTime;
    /**
     * 支付码刷新间隔
     */
    private final long eachShowTime;
    /**
     * 是否显示支付码
     */
    private final boolean payCodeSwitch;
    /**
     * 支付码信息
     */
    private final List<PaycodeResultBean> payCodes;

    /**
     * Reads in the same order writeToParcel writes: parent fields through super, then three
     * strings, a long, a byte and the list. Reordering either side shifts every later field out of
     * alignment.
     */
    public PaycodeGenerateResultBean(Parcel in) {
        super(in);
        this.currentTime = in.readString();
        this.expireTime = in.readString();
        this.createTime = in.readString();
        this.eachShowTime = in.readLong();
        // The switch travels as one byte, 1 for true and 0 for false, so any non-zero byte reads
        // as true.
        this.payCodeSwitch = in.readByte() != 0;
        // Rebuilds each entry with PaycodeResultBean.CREATOR, matching the writeTypedList call in
        // writeToParcel.
        this.payCodes = in.createTypedArrayList(PaycodeResultBean.CREATOR);
    }

    /**
     * Builds the result from response values; the last four arguments go unchanged to the parent
     * class.
     */
    public PaycodeGenerateResultBean(String currentTime,
                              String expireTime,
                              String createTime,
                              long eachShowTime,
                              boolean payCodeSwitch,
                              List<PaycodeResultBean> payCodes,
                              String resultCode,
                              String resultMessage,
                              String resultSubCode,
                              String resultSubMessage) {
        super(resultCode, resultMessage, resultSubCode, resultSubMessage);
        this.currentTime = currentTime;
        this.expireTime = expireTime;
        this.createTime = createTime;
        this.eachShowTime = eachShowTime;
        this.payCodeSwitch = payCodeSwitch;
        this.payCodes = payCodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public long getEachShowTime() {
        return eachShowTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public List<PaycodeResultBean> getPayCodes() {
        return payCodes;
    }

    public boolean isPayCodeSwitch() {
        return payCodeSwitch;
    }

    /**
     * Parent fields are written first so that super(in) in the Parcel constructor reads them back
     * before this class's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.currentTime);
        dest.writeString(this.expireTime);
        dest.writeString(this.createTime);
        dest.writeLong(this.eachShowTime);
        dest.writeByte((byte) (this.payCodeSwitch ? 1 : 0));
        dest.writeTypedList(this.payCodes);
    }
}
