package com.fenretix.sdk.wepay.kernel.biz.paycode;

/**
 * State of one stored pay code, saved as its number in USAGE_STATUS.
 * 1：未使用 2：展示 3：使用中 4:无效
 */
public enum PaycodeStatus {
    UNUSED(1),
    DISPLAY(2),
    USAGE(3),
    INVALID(4);

    private final int status;

    PaycodeStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Maps a stored number back to its state. A number no state has yields null.
     */
    public static PaycodeStatus valueOf(int status) {
        for (PaycodeStatus value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return null;
    }
}
