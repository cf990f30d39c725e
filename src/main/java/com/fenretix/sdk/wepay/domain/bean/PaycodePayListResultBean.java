/*
 * Carries the cards the pay code can pay with, on top of the common pay-code result fields. It
 * parcels the base fields first, then the card list as a typed list of CardBean.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Cards the pay code can pay with.
 */
public final class PaycodePayListResultBean extends PaycodeBaseResultBean {

    /**
     * Android rebuilds the bean through this field, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<PaycodePayListResultBean> CREATOR = new Parcelable.Creator<PaycodePayListResultBean>() {
        @Override
        public PaycodePayListResultBean createFromParcel(Parcel in) {
            return new PaycodePayListResultBean(in);
        }

        @Override
        public PaycodePayListResultBean[] newArray(int size) {
            return new PaycodePayListResultBean[size];
        }
    };

    /**
     * Stored as the list reference given, not copied.
     */
    private final List<CardBean> bindCards;

    public PaycodePayListResultBean(List<CardBean> bindCards, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.bindCards = bindCards;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodePayListResultBean(Parcel in) {
        super(in);
        // createTypedArrayList uses CardBean.CREATOR for every entry, since writeTypedList records
        // no class names. A null list written as length -1 reads back as null.
        this.bindCards = in.createTypedArrayList(CardBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Every element is written with its own writeToParcel, after the base fields, which is the
        // order the Parcel constructor reads back.
        dest.writeTypedList(this.bindCards);
    }

    public List<CardBean> getBindCards() {
        return bindCards;
    }
}
