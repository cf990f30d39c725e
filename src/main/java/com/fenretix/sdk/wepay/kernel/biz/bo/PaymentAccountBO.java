/*
 * Holds a payment account's amounts, balance, fee, card list, payment model and balance-only and
 * credit flags as an immutable Parcelable value with the same Copy helpers. The private
 * constructor behind nullable() supplies placeholders: empty strings, false flags, a zero fee, an
 * empty card list and PaymentModel.ALL. writeToParcel and the Parcel constructor must walk the
 * nine fields in the same order. The CopyField indices tie each field to its slot in the public
 * constructor. Amounts and balances are kept as strings, while the fee is a double.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PaymentAccountBO implements Parcelable, Copy {
    /**
     * Indices 0 to 8 must stay in step with the matching parameters of the annotated constructor.
     */
    @CopyField(0)
    private final String amount;        // 付款金额
    @CopyField(1)
    private final String amountValue;   // 付款总金额
    @CopyField(2)
    private final String balance;       // 余额
    @CopyField(3)
    private final String balanceValue;  // 余额总额
    @CopyField(4)
    private final boolean onlySupportBalance;
    @CopyField(5)
    private final boolean supportCredit;
    @CopyField(6)
    private final double feeAmount;
    @CopyField(7)
    private final List<CardBean> cardList;
    @CopyField(8)
    private final PaymentModel paymentModel;

    /**
     * Private, so nullable() is the only way to get the placeholder.
     */
    private PaymentAccountBO() {
        this.amount = StringX.empty();
        this.amountValue = StringX.empty();
        this.balance = StringX.empty();
        this.balanceValue = StringX.empty();
        this.onlySupportBalance = false;
        this.supportCredit = false;
        this.feeAmount = 0;
        // Collections.emptyList() is immutable, so adding cards to the placeholder's list throws
        // UnsupportedOperationException.
        this.cardList = Collections.emptyList();
        this.paymentModel = PaymentModel.ALL;
    }

    /**
     * Each call builds a new placeholder object.
     */
    public static PaymentAccountBO nullable() {
        return new PaymentAccountBO();
    }

    /**
     * Reads mirror writeToParcel exactly: four strings, two flag bytes, the fee, the typed card
     * list, then the payment model.
     */
    public PaymentAccountBO(Parcel in) {
        this.amount = in.readString();
        this.amountValue = in.readString();
        this.balance = in.readString();
        this.balanceValue = in.readString();
        // Any non-zero byte reads back as true, so the 1 written for true round-trips.
        this.onlySupportBalance = in.readByte() != 0;
        this.supportCredit = in.readByte() != 0;
        this.feeAmount = in.readDouble();
        // Rebuilds the list with CardBean.CREATOR. A list written as null comes back as null, and
        // an empty list comes back as an empty ArrayList.
        this.cardList = in.createTypedArrayList(CardBean.CREATOR);
        this.paymentModel = in.readParcelable(PaymentModel.class.getClassLoader());
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through getCardList.
     */
    @CopyUniqueConstructor
    public PaymentAccountBO(@CopyField(0) String amount,
            @CopyField(1) String amountValue,
            @CopyField(2) String balance,
            @CopyField(3) String balanceValue,
            @CopyField(4) boolean onlySupportBalance,
            @CopyField(5) boolean supportCredit,
            @CopyField(6) double feeAmount,
            @CopyField(7) List<CardBean> cardList,
            @CopyField(8) PaymentModel paymentModel) {
        this.amount = amount;
        this.amountValue = amountValue;
        this.balance = balance;
        this.balanceValue = balanceValue;
        this.onlySupportBalance = onlySupportBalance;
        this.supportCredit = supportCredit;
        this.feeAmount = feeAmount;
        this.cardList = cardList;
        this.paymentModel = paymentModel;
    }

    public PaymentModel getPaymentModel() {
        return paymentModel;
    }

    public List<CardBean> getCardList() {
        return cardList;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountValue() {
        return amountValue;
    }

    public String getBalance() {
        return balance;
    }

    public String getBalanceValue() {
        return balanceValue;
    }

    public double getFeeAmount() {
        return feeAmount;
    }

    public boolean isOnlySupportBalance() {
        return onlySupportBalance;
    }

    public boolean isSupportCredit() {
        return supportCredit;
    }

    /**
     * Applies another account's properties onto this one. Exceptions are printed and null is
     * returned.
     */
    public PaymentAccountBO copy(PaymentAccountBO copy) {
        try {
            return copy(CopyUtils.toProps(copy));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same failure handling as above: the trace is printed and null is returned.
     */
    public PaymentAccountBO copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object copy() {
        // An empty map overrides no property.
        return copy(Collections.emptyMap());
    }

    @Override
    public Object copy(Object o) {
        return copy((PaymentAccountBO) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.amount);
        dest.writeString(this.amountValue);
        dest.writeString(this.balance);
        dest.writeString(this.balanceValue);
        // Each boolean is encoded as one byte, 1 for true and 0 for false, matching the != 0 test
        // on read.
        dest.writeByte(this.onlySupportBalance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportCredit ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.feeAmount);
        // writeTypedList writes the length first, or -1 for null, which createTypedArrayList
        // relies on in the reader.
        dest.writeTypedList(this.cardList);
        dest.writeParcelable(this.paymentModel, flags);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances.
     */
    public static final Creator<PaymentAccountBO> CREATOR = new Creator<PaymentAccountBO>() {
        @Override
        public PaymentAccountBO createFromParcel(Parcel source) {
            return new PaymentAccountBO(source);
        }

        @Override
        public PaymentAccountBO[] newArray(int size) {
            return new PaymentAccountBO[size];
        }
    };
}
