package com.fenretix.sdk.wepay.features;

import com.fenretix.utils.function.Consumer;

public interface SmsAuthCodeCoolTimePresenterApi {

    void disposeTimer();

    boolean isCooling();

    /**
     * Starts (or resumes) the cool-down; onSecond gets the seconds left once a second.
     */
    void startSmsCodeCoolTimer(Consumer<Integer> onSecond);
}
