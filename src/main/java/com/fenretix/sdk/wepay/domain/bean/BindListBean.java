/*
 * Carries the result of a bound-card query: a balance string, a query status and cause, a merchant
 * status, the available card type, the list of bound CardBean entries and a credit-support flag.
 * Like the agreement beans, it is immutable, crosses components as a Parcelable and is cloned
 * through CopyUtils, and its copy methods return null on failure. The nested Fields class supplies
 * the map key for the card list.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BindListBean implements Parcelable, Copy {
    /**
     * Each CopyField index from 0 to 6 matches the field of the same index that its parameter
     * fills. The list reference is stored as passed.
     */
    @CopyUniqueConstructor
    public BindListBean(
            @CopyField(0) String balance,
            @CopyField(1) MerchantStatus queryStatus,
            @CopyField(2) String cause,
            @CopyField(3) MerchantStatus status,
            @CopyField(4) AvailBankCardType availBankCardType,
            @CopyField(5) List<CardBean> bindCards,
            @CopyField(6) boolean supportCredit) {
        this.balance = balance;
        this.queryStatus = queryStatus;
        this.cause = cause;
        this.status = status;
        this.availBankCardType = availBankCardType;
        this.bindCards = bindCards;
        this.supportCredit = supportCredit;
    }

    /**
     * 余额
     */
    @CopyField(0)
    private final String balance;
    /**
     * queryStatus and status have the same MerchantStatus type, so only their CopyField indices, 1
     * and 3, and their Parcel positions keep them apart.
     */
    @CopyField(1)
    private final MerchantStatus queryStatus;
    @CopyField(2)
    private final String cause;
    @CopyField(3)
    private final MerchantStatus status;
    /**
     * 可用银行卡类型
     */
    @CopyField(4)
    private final AvailBankCardType availBankCardType;
    /**
     * 绑定的银行卡列表
     */
    @CopyField(5)
    private final List<CardBean> bindCards;
    /**
     * 是否支持信用卡
     */
    @CopyField(6)
    private final boolean supportCredit;

    /**
     * Reads in the same order that writeToParcel writes. The two MerchantStatus values come second
     * and fourth, so reordering one side alone would silently swap them or mismatch the types that
     * follow.
     */
    public BindListBean(Parcel in) {
        balance = in.readString();
        queryStatus = in.readParcelable(MerchantStatus.class.getClassLoader());
        cause = in.readString();
        status = in.readParcelable(MerchantStatus.class.getClassLoader());
        availBankCardType = in.readParcelable(AvailBankCardType.class.getClassLoader());
        // Rebuilds the card list with CardBean.CREATOR, which pairs with writeTypedList on the
        // write side.
        bindCards = in.createTypedArrayList(CardBean.CREATOR);
        supportCredit = in.readByte() != 0;
    }

    public BindListBean copy(BindListBean obj) {
        try {
            return this.copy(CopyUtils.toProps(obj));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BindListBean copy(Map props) {
        try {
            // Any exception from CopyUtils is printed and turned into null.
            return CopyUtils.copy(this, props);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(balance);
        dest.writeParcelable(queryStatus, flags);
        dest.writeString(cause);
        dest.writeParcelable(status, flags);
        dest.writeParcelable(availBankCardType, flags);
        dest.writeTypedList(bindCards);
        // The flag is written as one byte, 1 or 0, and the read side treats any nonzero byte as
        // true.
        dest.writeByte((byte) (supportCredit ? 1 : 0));
    }

    @Override
    public Object copy(Object src) {
        // The cast happens before any try, so a source of another type throws ClassCastException.
        return this.copy((BindListBean) src);
    }

    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    public String getBalance() {
        return balance;
    }

    public MerchantStatus getQueryStatus() {
        return queryStatus;
    }

    public String getCause() {
        return cause;
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public AvailBankCardType getAvailBankCardType() {
        return availBankCardType;
    }

    /**
     * Returns the stored list itself, so changes made through it also reach this bean.
     */
    public List<CardBean> getBindCards() {
        return bindCards;
    }

    public boolean isSupportCredit() {
        return supportCredit;
    }

    public static final Creator<BindListBean> CREATOR = new Creator<BindListBean>() {
        @Override
        public BindListBean createFromParcel(Parcel in) {
            return new BindListBean(in);
        }

        @Override
        public BindListBean[] newArray(int size) {
            return new BindListBean[size];
        }
    };

    /**
     * Field names, for the keys of copy(Map).
     */
    public static final class Fields {
        /**
         * The value is the exact name of the bindCards field. No other field has a key constant
         * here.
         */
        public static final String bindCards = "bindCards";
    }
}
