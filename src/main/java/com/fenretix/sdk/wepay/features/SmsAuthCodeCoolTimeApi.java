package com.fenretix.sdk.wepay.features;

/**
 * A screen with a "get SMS code" button that waits out a cool-down.
 */
public interface SmsAuthCodeCoolTimeApi extends AbstractWbxMixinDelegateViewApi {

    /**
     * @param isCoolOver    the cool-down has ended
     * @param remainSeconds seconds left; -1 resets the button at once
     */
    void onRefreshSmsCodeCoolTime(boolean isCoolOver, int remainSeconds);
}
