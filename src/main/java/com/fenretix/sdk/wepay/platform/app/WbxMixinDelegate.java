/*
 * Typed accessors for the delegates mixed into a business page, one getter for each delegate
 * interface, so callers don't have to look delegates up by class.
 */
package com.fenretix.sdk.wepay.platform.app;

import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegate;

/**
 * The delegates a business page exposes; a getter returns null when that delegate is not mixed in.
 */
public interface WbxMixinDelegate {
    WbxBizActivityDelegate getWbxBizActivityDelegate();

    WbxBundleActivityDelegate getWbxBundle();

    WbxControllerActivityDelegate getWbxController();

    /**
     * WbxBaseActivity does not implement this interface; it offers its own failure-handler getter,
     * getWbxFailureHandlerActivityDelegate.
     */
    WbxFailureHandlerActivityDelegate getWbxFailureHandler();

    WbxInvisibleActivityDelegate getWbxInvisibleActivityDelegate();

    WbxSupportBarActivityDelegate getWbxSupportBar();
}
