package com.fenretix.sdk.wepay.kernel.biz.paycode;

/**
 * State of a batch of pay codes, saved as its number in the BATCH table's USAGE_STATUS. The
 * numbers follow PaycodeStatus.
 */
public enum BatchStatus {
    UNUSED(1),
    DISPLAY(2),
    INVALID(4);

    private final int status;

    BatchStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Maps a stored number back to its state. A number no state has yields null.
     */
    public static BatchStatus valueOf(int status) {
        for (BatchStatus value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return null;
    }
}
