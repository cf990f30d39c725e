package com.fenretix.sdk.wepay.interfaces;

import com.fenretix.utils.annotation.Description;

/**
 * Result of WalletPay.evoke itself: SUCCESS only means the business was handed on.
 */
@Description("唤起结果")
public enum EvokeResultStatus {
    @Description("已唤起")
    SUCCESS,
    @Description("唤起失败")
    FAILED
}
