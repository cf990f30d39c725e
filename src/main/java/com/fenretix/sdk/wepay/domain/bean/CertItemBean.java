/*
 * Describes one device holding a certificate of the wallet: its number, a description and OS
 * version. The description can travel between Android components through a Parcel, writing its
 * three strings in a fixed order that the Parcel constructor reads back.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One device that holds a certificate of the wallet.
 */
public final class CertItemBean implements Parcelable {

    /**
     * Android rebuilds the bean from a Parcel through this field, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<CertItemBean> CREATOR = new Parcelable.Creator<CertItemBean>() {
        @Override
        public CertItemBean createFromParcel(Parcel in) {
            return new CertItemBean(in);
        }

        @Override
        public CertItemBean[] newArray(int size) {
            return new CertItemBean[size];
        }
    };

    private final String deviceNo;

    private final String deviceDesc;

    private final String osVersion;

    public CertItemBean(String deviceNo, String deviceDesc, String osVersion) {
        this.deviceNo = deviceNo;
        this.deviceDesc = deviceDesc;
        this.osVersion = osVersion;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public CertItemBean(Parcel in) {
        this.deviceNo = in.readString();
        this.deviceDesc = in.readString();
        this.osVersion = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field or reordering these writes without changing the Parcel constructor the
        // same way shifts every later string into the wrong field.
        dest.writeString(this.deviceNo);
        dest.writeString(this.deviceDesc);
        dest.writeString(this.osVersion);
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
