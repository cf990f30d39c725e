/*
 * Carries four wallet security flags as an immutable Parcelable: an enable and a switch flag for
 * face scan, and the same pair for password-free payment. Each field and each parameter of the
 * annotated constructor share a CopyField index. The copy methods pass this instance and a
 * property map to CopyUtils rather than changing fields. Parcels hold the four flags as four bytes
 * in field order.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public final class WalletSafetyBean implements Parcelable, Copy {

    public static final Creator<WalletSafetyBean> CREATOR = new Creator<WalletSafetyBean>() {
        @Override
        public WalletSafetyBean createFromParcel(Parcel in) {
            return new WalletSafetyBean(in);
        }

        @Override
        public WalletSafetyBean[] newArray(int size) {
            return new WalletSafetyBean[size];
        }
    };

    /**
     * 是否开启刷脸,网关开关
     */
    @CopyField(0)
    private final boolean enableFaceScan;
    /**
     * 是否开启刷脸,用户开关
     */
    @CopyField(1)
    private final boolean switchFaceScan;

    /**
     * Paired with switchFreePassword the same way enableFaceScan pairs with switchFaceScan; index
     * 2 matches the third constructor parameter.
     */
    @CopyField(2)
    private final boolean enableFreePassword;

    @CopyField(3)
    private final boolean switchFreePassword;

    /**
     * Reads four bytes in the order writeToParcel writes them; any non-zero byte becomes true.
     */
    public WalletSafetyBean(Parcel in) {
        this.enableFaceScan = in.readByte() != 0;
        this.switchFaceScan = in.readByte() != 0;
        this.enableFreePassword = in.readByte() != 0;
        this.switchFreePassword = in.readByte() != 0;
    }

    /**
     * Each parameter carries the same CopyField index as the field it sets. Swapping two indices
     * would swap those flags in copies.
     */
    @CopyUniqueConstructor
    public WalletSafetyBean(@CopyField(0) boolean enableFaceScan, @CopyField(1) boolean switchFaceScan, @CopyField(2) boolean enableFreePassword, @CopyField(3) boolean switchFreePassword) {
        this.enableFaceScan = enableFaceScan;
        this.switchFaceScan = switchFaceScan;
        this.enableFreePassword = enableFreePassword;
        this.switchFreePassword = switchFreePassword;
    }

    /**
     * Builds a bean with both face-scan flags false and only the password-free pair taken from the
     * arguments.
     */
    public static WalletSafetyBean createFreePassword(boolean enable, boolean switchEnable) {
        return new WalletSafetyBean(false, false, enable, switchEnable);
    }

    /**
     * Returns a bean with all four flags false rather than null.
     */
    public static WalletSafetyBean nullable() {
        return new WalletSafetyBean(false, false, false, false);
    }

    /**
     * Flattens the given bean into a property map and applies it to this instance through
     * copy(Map). Any failure is printed and yields null, so callers must check the result.
     */
    public WalletSafetyBean copy(WalletSafetyBean bean) {
        try {
            Map<String, ?> properties = CopyUtils.toProps(bean);
            return copy(properties);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns what CopyUtils builds from this instance and the map; exceptions are printed and
     * turned into null.
     */
    public WalletSafetyBean copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty map changes no property, so the result keeps the current values.
     */
    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    /**
     * The cast sits outside the try blocks, so another type throws ClassCastException to the
     * caller; null passes the cast.
     */
    @Override
    public Object copy(Object o) {
        return copy((WalletSafetyBean) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean enableFaceScan() {
        return enableFaceScan;
    }

    public boolean enableFreePassword() {
        return enableFreePassword;
    }

    public boolean switchFaceScan() {
        return switchFaceScan;
    }

    public boolean switchFreePassword() {
        return switchFreePassword;
    }

    /**
     * Four bytes in field order, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.enableFaceScan ? 1 : 0));
        dest.writeByte((byte) (this.switchFaceScan ? 1 : 0));
        dest.writeByte((byte) (this.enableFreePassword ? 1 : 0));
        dest.writeByte((byte) (this.switchFreePassword ? 1 : 0));
    }
}
