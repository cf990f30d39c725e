package com.fenretix.sdk.wepay.interfaces;

import com.fenretix.utils.annotation.Description;

/**
 * Outcome of an evoked business, as handed to OnEvokeResultListener.
 */
@Description("业务结果状态")
public enum Status {
    @Description("成功")
    SUCCESS,
    @Description("失败")
    FAIL,
    @Description("取消")
    CANCEL
}
