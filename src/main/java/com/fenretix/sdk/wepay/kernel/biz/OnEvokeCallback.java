package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.wepay.interfaces.Status;

/**
 * Result of a business page, reported to the service that opened it.
 */
public interface OnEvokeCallback {
    void onCallback(Status status, String msg);
}
