/*
 * Pairs a merchant ID with a wallet ID as an immutable value used for comparison, parcelling and
 * copying. equals and hashCode both use the two IDs, so equal pairs hash alike and can serve as
 * map keys. equals(String, String) compares this pair against one built from raw IDs. NULLABLE is
 * one shared pair of empty strings.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class WalletPairBO implements Parcelable, Copy {
    /**
     * transient has no effect on parcelling, because writeToParcel writes both IDs explicitly.
     */
    @CopyField(0)
    private final transient String merchantId;
    @CopyField(1)
    private final transient String walletId;
    /**
     * A single instance can be shared because neither field changes after construction.
     */
    public static final WalletPairBO NULLABLE = new WalletPairBO(StringX.empty(), StringX.empty());

    public WalletPairBO(Parcel in) {
        merchantId = in.readString();
        walletId = in.readString();
    }

    @CopyUniqueConstructor
    public WalletPairBO(@CopyField(0) String merchantId,
            @CopyField(1) String walletId) {
        this.merchantId = merchantId;
        this.walletId = walletId;
    }

    /**
     * Builds a temporary pair and compares against it. For the pair ("m1", "w1"), equals("m1",
     * "w1") is true but equals("w1", "m1") is false, because the first argument is the merchant
     * ID.
     */
    public boolean equals(String merchantId, String walletId) {
        return equals(new WalletPairBO(merchantId, walletId));
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getWalletId() {
        return walletId;
    }

    public WalletPairBO copy(WalletPairBO copy) {
        try {
            return copy(CopyUtils.toProps(copy));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On failure the exception is printed and null is returned.
     */
    public WalletPairBO copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    @Override
    public Object copy(Object o) {
        return copy((WalletPairBO) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The merchant ID goes first and the wallet ID second, the order the Parcel constructor
        // reads them in.
        dest.writeString(merchantId);
        dest.writeString(walletId);
    }

    public static final Creator<WalletPairBO> CREATOR = new Creator<WalletPairBO>() {
        @Override
        public WalletPairBO createFromParcel(Parcel in) {
            return new WalletPairBO(in);
        }

        @Override
        public WalletPairBO[] newArray(int size) {
            return new WalletPairBO[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // 1.两个对象地址值相同，同一个对象
        if (this == obj) {
            return true;
        }

        // 2.具备可比性
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        // 3.属性逐一比较
        WalletPairBO that = (WalletPairBO) obj;
        // Objects.equals lets two null IDs compare as equal without throwing.
        return Objects.equals(walletId, that.walletId)
                && Objects.equals(merchantId, that.merchantId);
    }


    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs always share a hash.
        return Objects.hash(walletId, merchantId);
    }

    @Override
    public String toString() {
        // Prints walletId before merchantId, the reverse of the constructor's order.
        return new StringBuilder("WalletPair{walletId='")
                .append(walletId).append('\'')
                .append(", merchantId='").append(merchantId).append('\'')
                .append('}').toString();
    }
}
