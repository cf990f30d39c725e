/*
 * Names the payment authentication methods the module handles, each with a description, and
 * converts from the public PayAuthType and from plain strings by constant name. The server-facing
 * conversion folds the methods down to two standard values. The enum is parcelled by ordinal.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.interfaces.PayAuthType;
import com.fenretix.sdk.wepay.utlis.PLogUtil;

public enum PayAuthTypeBizProxy implements Parcelable {
    PAY_PASSWORD("默认密码"),
    FORCE_PAY_PASSWORD("强制密码"),
    FACE_SCAN("刷脸"),
    FORCE_FACE_SCAN("强制刷脸"),
    FINGERPRINT("指纹"),
    KAPTCHA_AUTH("短验认证"),
    NEED_KAPTCHA("短验确认"),
    UNKNOWN(""),
    ;

    private final String description;

    PayAuthTypeBizProxy(String description) {
        this.description = description;
    }

    /**
     * Matches by constant name. A PayAuthType whose name is not declared here logs a warning and
     * yields UNKNOWN.
     */
    public static PayAuthTypeBizProxy toEnum(PayAuthType payAuthType) {
        try {
            return valueOf(payAuthType.name());
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", payAuthType.name(), PayAuthTypeBizProxy.class.getSimpleName()));
            return PayAuthTypeBizProxy.UNKNOWN;
        }
    }

    /**
     * Matching is exact and case-sensitive. Null or unknown strings throw inside valueOf and yield
     * UNKNOWN.
     */
    public static PayAuthTypeBizProxy toEnum(String payAuthProxyStr) {
        try {
            return valueOf(payAuthProxyStr);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", payAuthProxyStr, PayAuthTypeBizProxy.class.getSimpleName()));
            return PayAuthTypeBizProxy.UNKNOWN;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 自定义解析
     */
    public PayAuthTypeBizProxy parse() {
        try {
            return valueOf(name());
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", name(), PayAuthTypeBizProxy.class.getSimpleName()));
            return PayAuthTypeBizProxy.UNKNOWN;
        }
    }

    /**
     * Forced variants fold into their base method, so FORCE_FACE_SCAN gives FACE_SCAN.
     * FINGERPRINT, the two KAPTCHA types and UNKNOWN give UNKNOWN.
     */
    public PayAuthTypeBizProxy toWbxHttpServerStandardEnum() {
        if (this == PAY_PASSWORD || this == FORCE_PAY_PASSWORD) {
            return PAY_PASSWORD;
        }
        if (this == FACE_SCAN || this == FORCE_FACE_SCAN) {
            return FACE_SCAN;
        }
        return UNKNOWN;
    }

    /**
     * Folds in the same way, but any other type returns the caller's default. KAPTCHA_AUTH with
     * default PAY_PASSWORD returns PAY_PASSWORD, and a null default comes back as null.
     */
    public PayAuthTypeBizProxy toWbxHttpServerStandardEnum(PayAuthTypeBizProxy defaultPayAuthType) {
        if (this == PAY_PASSWORD || this == FORCE_PAY_PASSWORD) {
            return PAY_PASSWORD;
        }
        if (this == FACE_SCAN || this == FORCE_FACE_SCAN) {
            return FACE_SCAN;
        }
        return defaultPayAuthType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written. CREATOR reverses it with values()[index], so both sides
        // must share the same declaration order.
        dest.writeInt(ordinal());
    }

    public static final Creator<PayAuthTypeBizProxy> CREATOR = new Parcelable.Creator<PayAuthTypeBizProxy>() {

        @Override
        public PayAuthTypeBizProxy[] newArray(int size) {
            return new PayAuthTypeBizProxy[size];
        }

        @Override
        public PayAuthTypeBizProxy createFromParcel(Parcel source) {
            return PayAuthTypeBizProxy.values()[source.readInt()];
        }
    };
}
