/*
 * Bundles a payment account, a user, a wallet safety bean, the current payment and an agreement
 * result into one immutable value. It can cross Android component boundaries as a Parcelable and
 * be duplicated through the Copy helpers. Instances come from three routes: the no-argument
 * constructor fills each part with that type's own placeholder, the Parcel constructor rebuilds
 * the parts in the order writeToParcel wrote them, and the annotated constructor takes every part
 * directly. Every copy overload ends in copy(Map), which hands this object and a property map to
 * CopyUtils.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.domain.bean.WalletSafetyBean;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public final class EvokePlusBO implements Parcelable, Copy {
    /**
     * Each field's CopyField index matches the index on a parameter of the CopyUniqueConstructor
     * constructor, so adding or reordering a field means changing both sides together.
     */
    @CopyField(0)
    private final PaymentAccountBO paymentAccountBO;
    @CopyField(1)
    private final UserBO userBO;
    @CopyField(2)
    private final WalletSafetyBean walletSafe;
    @CopyField(3)
    private final CurrentPaymentBO currentPaymentBO;
    @CopyField(4)
    private final AgreementResultBean agreementResultBean;

    /**
     * Unlike the other constructors, this one never leaves a part null, since each part comes from
     * its type's placeholder factory.
     */
    public EvokePlusBO() {
        this.paymentAccountBO = PaymentAccountBO.nullable();
        this.userBO = UserBO.empty();
        this.walletSafe = WalletSafetyBean.nullable();
        this.currentPaymentBO = CurrentPaymentBO.nullable();
        this.agreementResultBean = AgreementResultBean.nullable();
    }

    /**
     * Returns a new placeholder on every call rather than a shared instance.
     */
    public static EvokePlusBO nullable() {
        return new EvokePlusBO();
    }

    /**
     * Reads must follow the exact order of writeToParcel, or one part's bytes would go to another
     * part's reader. Each read uses the part's own class loader, and a part written as null comes
     * back as null.
     */
    public EvokePlusBO(Parcel in) {
        this.paymentAccountBO = in.readParcelable(PaymentAccountBO.class.getClassLoader());
        this.userBO = in.readParcelable(UserBO.class.getClassLoader());
        this.walletSafe = in.readParcelable(WalletSafetyBean.class.getClassLoader());
        this.currentPaymentBO = in.readParcelable(CurrentPaymentBO.class.getClassLoader());
        this.agreementResultBean = in.readParcelable(AgreementResultBean.class.getClassLoader());
    }

    /**
     * Stores the arguments as given, with no null checks, so a null passed here comes back from
     * the matching getter.
     */
    @CopyUniqueConstructor
    public EvokePlusBO(@CopyField(0) PaymentAccountBO paymentAccountBO,
            @CopyField(1) UserBO userBO,
            @CopyField(2) WalletSafetyBean walletSafe,
            @CopyField(3) CurrentPaymentBO currentPaymentBO,
            @CopyField(4) AgreementResultBean agreementResultBean) {
        this.paymentAccountBO = paymentAccountBO;
        this.userBO = userBO;
        this.walletSafe = walletSafe;
        this.currentPaymentBO = currentPaymentBO;
        this.agreementResultBean = agreementResultBean;
    }

    public PaymentAccountBO getPaymentAccountBO() {
        return paymentAccountBO;
    }

    public UserBO getUserBO() {
        return userBO;
    }

    public WalletSafetyBean getWalletSafe() {
        return walletSafe;
    }

    public CurrentPaymentBO getCurrentPaymentBO() {
        return currentPaymentBO;
    }

    public AgreementResultBean getAgreementResultBean() {
        return agreementResultBean;
    }

    /**
     * Turns the other object into a property map and applies it to this one. Any exception is
     * printed and null is returned, so callers must handle null.
     */
    public EvokePlusBO copy(EvokePlusBO copy) {
        try {
            return copy(CopyUtils.toProps(copy));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On failure the stack trace is printed and null is returned instead of throwing.
     */
    public EvokePlusBO copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object copy() {
        // Passes an empty map, so no property is overridden.
        return copy(Collections.emptyMap());
    }

    @Override
    public Object copy(Object o) {
        return copy((EvokePlusBO) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the layout that the Parcel constructor reads back.
        dest.writeParcelable(this.paymentAccountBO, flags);
        dest.writeParcelable(this.userBO, flags);
        dest.writeParcelable(this.walletSafe, flags);
        dest.writeParcelable(this.currentPaymentBO, flags);
        dest.writeParcelable(this.agreementResultBean, flags);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<EvokePlusBO> CREATOR = new Creator<EvokePlusBO>() {
        @Override
        public EvokePlusBO createFromParcel(Parcel source) {
            return new EvokePlusBO(source);
        }

        @Override
        public EvokePlusBO[] newArray(int size) {
            return new EvokePlusBO[size];
        }
    };

    /**
     * Field names, for the keys of copy(Map).
     */
    public static final class Fields {
        /**
         * The value must equal the field's declared name to serve as a copy(Map) key.
         */
        public static final String agreementResultBean = "agreementResultBean";
    }
}
