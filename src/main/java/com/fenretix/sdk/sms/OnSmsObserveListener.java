package com.fenretix.sdk.sms;

/**
 * 短信验证码监听回调
 */
public interface OnSmsObserveListener {

    /**
     * @param code 从短信中提取出的验证码
     */
    void onSmsResult(CharSequence code);
}
