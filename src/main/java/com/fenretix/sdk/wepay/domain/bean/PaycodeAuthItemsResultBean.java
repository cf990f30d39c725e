/*
 * Carries the authentication answer for the own-paycode business. It holds the wallet, whether
 * password-free payment is supported and open, the items still to pass and whether a password is
 * set, on top of the common pay-code result fields. Implementing BaseAuthResultBean lets a flow
 * read authItems and hasPassword without knowing this concrete type. The bean parcels the base
 * fields first and then its own in a fixed order that the Parcel constructor mirrors.
 * toFreePasswordWalletSafety turns the two password-free flags into a WalletSafetyBean.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Authentication items for the own-paycode business, with the wallet and its password-free switch.
 */
public final class PaycodeAuthItemsResultBean extends PaycodeBaseResultBean implements BaseAuthResultBean {

    /**
     * Android rebuilds the bean through this field, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<PaycodeAuthItemsResultBean> CREATOR = new Parcelable.Creator<PaycodeAuthItemsResultBean>() {
        @Override
        public PaycodeAuthItemsResultBean createFromParcel(Parcel in) {
            return new PaycodeAuthItemsResultBean(in);
        }

        @Override
        public PaycodeAuthItemsResultBean[] newArray(int size) {
            return new PaycodeAuthItemsResultBean[size];
        }
    };

    /**
     * The wallet is parcelled as a nested Parcelable, so its class must stay Parcelable for this
     * bean to travel.
     */
    private final WalletResultBean wallet;

    /**
     * 是否支持免密支付
     */
    private final boolean hasWithoutCode;

    /**
     * 免密支付是否已开通
     */
    private final boolean withoutCodeOpen;

    /**
     * Names of the authentication items still to pass, stored as the list reference given.
     */
    private final List<String> authItems;

    private final boolean hasPassword;

    public PaycodeAuthItemsResultBean(WalletResultBean wallet, boolean hasWithoutCode, boolean withoutCodeOpen, List<String> authItems, boolean hasPassword, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.wallet = wallet;
        this.hasWithoutCode = hasWithoutCode;
        this.withoutCodeOpen = withoutCodeOpen;
        this.authItems = authItems;
        this.hasPassword = hasPassword;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodeAuthItemsResultBean(Parcel in) {
        super(in);
        this.wallet = in.readParcelable(WalletResultBean.class.getClassLoader());
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        this.hasWithoutCode = in.readByte() != 0;
        this.withoutCodeOpen = in.readByte() != 0;
        // createStringArrayList pairs with writeStringList. A null list is written as length -1
        // and comes back as null, not as an empty list.
        this.authItems = in.createStringArrayList();
        this.hasPassword = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, then wallet, the two switch bytes, the item list and the
        // password byte, exactly the order the Parcel constructor reads.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.wallet, flags);
        dest.writeByte((byte) (this.hasWithoutCode ? 1 : 0));
        dest.writeByte((byte) (this.withoutCodeOpen ? 1 : 0));
        dest.writeStringList(this.authItems);
        dest.writeByte((byte) (this.hasPassword ? 1 : 0));
    }

    /**
     * Only the password-free flags are known here; the face-scan flags are false.
     */
    public WalletSafetyBean toFreePasswordWalletSafety() {
        return WalletSafetyBean.createFreePassword(hasWithoutCode, withoutCodeOpen);
    }

    public WalletResultBean getWallet() {
        return wallet;
    }

    @Override
    public List<String> getAuthItems() {
        return authItems;
    }

    @Override
    public boolean isHasPassword() {
        return hasPassword;
    }
}
