package com.fenretix.sdk.wepay.platform.app;

import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;

/**
 * Base of the SDK pages that are not business pages: the mixin delegates and presenters of
 * WbxBaseAppCompatActivity, with the failure handler as the one delegate callers ask for.
 * Subclasses set their content view themselves.
 */
public abstract class WbxBaseActivity extends WbxBaseAppCompatActivity {

    public WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate() {
        return getDelegate(WbxFailureHandlerActivityDelegate.class);
    }
}
