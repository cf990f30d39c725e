/*
 * Holds the wallet id, status, balance and masked identity texts, and can travel in a Parcel
 * between Android components. The Parcel constructor must read the seven fields in exactly the
 * order writeToParcel writes them, with status as a nested Parcelable. nullable() supplies a
 * placeholder, so code that reads the balance of a missing wallet gets an empty string instead of
 * dereferencing null.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wallet of the user, with masked identity details.
 */
public final class WalletResultBean implements Parcelable {

    public static final Parcelable.Creator<WalletResultBean> CREATOR = new Parcelable.Creator<WalletResultBean>() {
        @Override
        public WalletResultBean createFromParcel(Parcel in) {
            return new WalletResultBean(in);
        }

        @Override
        public WalletResultBean[] newArray(int size) {
            return new WalletResultBean[size];
        }
    };

    private final String walletId;

    private final MerchantStatus status;

    private final String balance;

    private final String cause;

    private final String idCardNoDesc;

    private final String nameDesc;

    private final String mobileDesc;

    public WalletResultBean(String walletId, MerchantStatus status, String balance, String cause, String idCardNoDesc, String nameDesc, String mobileDesc) {
        this.walletId = walletId;
        this.status = status;
        this.balance = balance;
        this.cause = cause;
        this.idCardNoDesc = idCardNoDesc;
        this.nameDesc = nameDesc;
        this.mobileDesc = mobileDesc;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public WalletResultBean(Parcel in) {
        this.walletId = in.readString();
        // MerchantStatus is read as a nested Parcelable with its own class loader, so it must
        // implement Parcelable with a CREATOR for this read to work.
        this.status = in.readParcelable(MerchantStatus.class.getClassLoader());
        this.balance = in.readString();
        this.cause = in.readString();
        this.idCardNoDesc = in.readString();
        this.nameDesc = in.readString();
        this.mobileDesc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.walletId);
        // A null status is written as null and read back as null by readParcelable.
        dest.writeParcelable(this.status, flags);
        dest.writeString(this.balance);
        dest.writeString(this.cause);
        dest.writeString(this.idCardNoDesc);
        dest.writeString(this.nameDesc);
        dest.writeString(this.mobileDesc);
    }

    /**
     * Placeholder with UNKNOWN status and empty texts, for a response without the wallet.
     */
    public static WalletResultBean nullable() {
        // Builds a new instance on each call rather than sharing one constant. Every text is empty
        // and the status is UNKNOWN, so getBalance returns "".
        return new WalletResultBean("", MerchantStatus.UNKNOWN, "", "", "", "", "");
    }

    public String getBalance() {
        return balance;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public String getMobileDesc() {
        return mobileDesc;
    }
}
