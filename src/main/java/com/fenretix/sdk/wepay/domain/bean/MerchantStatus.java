/*
 * Represents the result returned to a merchant, converts it to a StatusBizProxy value, and travels
 * through a Parcel as its ordinal. toEnum falls back to UNKNOWN for names that do not match any
 * constant.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.sdk.wepay.utlis.PLogUtil;

public enum MerchantStatus implements Parcelable {

    PROCESS("返回商户处理中"),

    SUCCESS("返回商户成功"),

    /**
     * FAIL and FAILED carry the same description and map to the same proxy value.
     */
    FAIL("返回商户失败"),

    FAILED("返回商户失败"),

    CANCEL("返回商户取消"),

    UNKNOWN("");

    MerchantStatus(String desc) {
        this.desc = desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinal encoding ties the parcel format to constant order. createFromParcel throws
        // ArrayIndexOutOfBoundsException for an out-of-range int.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<MerchantStatus> CREATOR = new Creator<MerchantStatus>() {
        @Override
        public MerchantStatus createFromParcel(Parcel in) {
            return MerchantStatus.values()[in.readInt()];
        }

        @Override
        public MerchantStatus[] newArray(int size) {
            return new MerchantStatus[size];
        }
    };

    /**
     * valueOf throws for a null or unknown name. Here the failure is only logged and UNKNOWN is
     * returned, with no state changed, unlike CardType.toEnum.
     */
    public static MerchantStatus toEnum(String name) {
        try {
            return MerchantStatus.valueOf(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum",
                    name,
                    "MerchantStatus"));
        }

        return UNKNOWN;
    }

    /**
     * Starts from FAIL, so any constant without a case maps to FAIL. For example, SUCCESS becomes
     * StatusBizProxy.SUCCESS, while UNKNOWN becomes StatusBizProxy.FAIL.
     */
    public StatusBizProxy toStatusProxy() {
        StatusBizProxy statusBizProxy = StatusBizProxy.FAIL;

        switch (this) {
            case PROCESS:
                statusBizProxy = StatusBizProxy.PROCESS;

                break;

            case SUCCESS:
                statusBizProxy = StatusBizProxy.SUCCESS;

                break;

            case FAIL:
            case FAILED:
                statusBizProxy = StatusBizProxy.FAIL;

                break;

            case CANCEL:
                statusBizProxy = StatusBizProxy.CANCEL;

                break;
        }

        return statusBizProxy;
    }

    private final String desc;

}
