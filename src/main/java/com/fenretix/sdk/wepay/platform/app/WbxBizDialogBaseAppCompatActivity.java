/*
 * Dialog-style variant of the business activity that replaces the support-bar delegate with an
 * invisible-activity delegate in its annotation. It keeps its own Lazy fields, one per delegate,
 * separate from the parent's private ones, and resolves each through getDelegate on first use.
 * getWbxSupportBar logs and returns null, because no support-bar delegate is configured here.
 * onDestroy runs the parent teardown first, which disposes the parent's Lazies and Handler, and
 * then disposes the ones declared here.
 */
package com.fenretix.sdk.wepay.platform.app;

import com.fenretix.sdk.wepay.platform.app.delegate.NotFoundDelegateException;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegate;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.property.Lazy;

/**
 * Same list as the parent except WbxInvisibleActivityDelegateImpl takes the place of
 * WbxSupportBarActivityDelegateImpl.
 */
@WbxMixinActivityDelegate({
        WbxFailureHandlerActivityDelegateImpl.class,
        WbxBundleActivityDelegateImpl.class,
        WbxInvisibleActivityDelegateImpl.class,
        WbxBizActivityDelegateImpl.class,
        WbxControllerActivityDelegateImpl.class
})
public abstract class WbxBizDialogBaseAppCompatActivity extends WbxBizBaseAppCompatActivity {
    // These Lazies are separate from the parent's fields of the same types; the overridden
    // accessors read only these, so the parent's copies stay unresolved unless parent code reads
    // them directly.
    private final Lazy<WbxFailureHandlerActivityDelegate> mWbxFailureHandlerActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxFailureHandlerActivityDelegate.class));
    private final Lazy<WbxBundleActivityDelegate> mWbxBizBundleActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxBundleActivityDelegate.class));
    // This is the only accessor here that has an implementation to resolve that the parent's list
    // did not.
    private final Lazy<WbxInvisibleActivityDelegate> mWbxInvisibleActivityDelegate = new Lazy<>(() -> getDelegate(WbxInvisibleActivityDelegate.class));
    private final Lazy<WbxBizActivityDelegate> mWbxBizActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxBizActivityDelegate.class));
    private final Lazy<WbxControllerActivityDelegate> mWbxBizControllerActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxControllerActivityDelegate.class));

    @Override
    public WbxBizActivityDelegate getWbxBizActivityDelegate() {
        return mWbxBizActivityDelegateLazy.getValue();
    }

    @Override
    public WbxBundleActivityDelegate getWbxBundle() {
        return mWbxBizBundleActivityDelegateLazy.getValue();
    }

    @Override
    public WbxControllerActivityDelegate getWbxController() {
        return mWbxBizControllerActivityDelegateLazy.getValue();
    }

    @Override
    public WbxFailureHandlerActivityDelegate getWbxFailureHandler() {
        return mWbxFailureHandlerActivityDelegateLazy.getValue();
    }

    @Override
    public WbxInvisibleActivityDelegate getWbxInvisibleActivityDelegate() {
        return mWbxInvisibleActivityDelegate.getValue();
    }

    @Override
    public WbxSupportBarActivityDelegate getWbxSupportBar() {
        // Logs and returns null, so callers must null-check; the base class's onSupportNavigateUp
        // uses getDelegate directly and takes the default path when it returns null.
        PLogUtil.e("", new NotFoundDelegateException("You need to implement 'WbxSupportBarActivityDelegate'"));
        return null;
    }

    @Override
    public void onDestroy() {
        // The parent's teardown runs first, so the parent's Handler is cleared and its Lazies
        // disposed before these.
        super.onDestroy();
        mWbxFailureHandlerActivityDelegateLazy.dispose();
        mWbxBizBundleActivityDelegateLazy.dispose();
        mWbxInvisibleActivityDelegate.dispose();
        mWbxBizActivityDelegateLazy.dispose();
        mWbxBizControllerActivityDelegateLazy.dispose();
    }
}
