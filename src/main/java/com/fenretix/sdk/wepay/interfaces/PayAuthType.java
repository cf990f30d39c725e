package com.fenretix.sdk.wepay.interfaces;

import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.annotation.Description;

/**
 * Password page verification modes a host can choose. Names match PayAuthTypeBizProxy, which
 * converts by name.
 */
public enum PayAuthType {
    @Description("默认密码")
    PAY_PASSWORD,
    @Description("强制密码")
    FORCE_PAY_PASSWORD,
    @Description("刷脸")
    FACE_SCAN,
    @Description("强制刷脸")
    FORCE_FACE_SCAN,
    /**
     * Fallback for names that match no constant.
     */
    UNKNOWN;

    /**
     * A null or unknown name logs a warning and returns UNKNOWN.
     */
    public static PayAuthType toEnum(String name) {
        try {
            return PayAuthType.valueOf(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum",
                    name,
                    "PayAuthType"));
        }

        return UNKNOWN;
    }
}
