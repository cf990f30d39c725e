/*
 * Template for page services: after base handling, it records a tracking point under the
 * subclass's label, then calls startActivity, which does nothing unless overridden.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;

abstract class RegisterBaseBizService extends RegisterBaseService {

    public RegisterBaseBizService() {
    }

    public abstract String getEventLabel();

    @Override
    public void handleBusiness() {
        super.handleBusiness();
        UserBehaviorTrackService.point(getEvokeCode().name(), getEventLabel());
        startActivity();
    }

    public void startActivity() {

    }
}
