package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.utlis.PLogUtil;

/**
 * Result status of a payment order as the server reports it (resultStatus, orderStatus, ...).
 */
public enum StatusBizProxy {
    PROCESS,
    SUCCESS,
    FAIL,
    CANCEL,
    NEED_KAPTCHA,
    UNKNOWN;

    /**
     * An unknown or null name logs a warning and returns UNKNOWN.
     */
    public static StatusBizProxy toEnum(String name) {
        try {
            return StatusBizProxy.valueOf(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", name, "StatusBizProxy"));
        }
        return UNKNOWN;
    }

    /**
     * The result handed to the host: an order in process has been accepted, so it counts as
     * SUCCESS; CANCEL stays CANCEL; everything else is FAIL.
     */
    public Status toStatus() {
        switch (this) {
            case SUCCESS:
            case PROCESS:
                return Status.SUCCESS;
            case CANCEL:
                return Status.CANCEL;
            default:
                return Status.FAIL;
        }
    }
}
