/*
 * Concrete business activity base that names its delegate set in an annotation and exposes each
 * delegate through the WbxMixinDelegate accessors. Each accessor is backed by a Lazy that calls
 * getDelegate on first use and then caches the result. A main-thread Handler is also created
 * lazily. onCreate sets the layout, then runs the view-init hooks unless the activity is already
 * finishing. onDestroy first runs the base teardown, then clears pending Handler work and disposes
 * every Lazy.
 */
package com.fenretix.sdk.wepay.platform.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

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
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegateImpl;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.property.Lazy;

/**
 * The annotation lists no invisible-activity implementation; getWbxInvisibleActivityDelegate below
 * matches this by logging and returning null.
 */
@WbxMixinActivityDelegate({
        WbxFailureHandlerActivityDelegateImpl.class,
        WbxBundleActivityDelegateImpl.class,
        WbxSupportBarActivityDelegateImpl.class,
        WbxBizActivityDelegateImpl.class,
        WbxControllerActivityDelegateImpl.class
})
public abstract class WbxBizBaseAppCompatActivity extends WbxBaseAppCompatActivity implements WbxMixinDelegate {
    // The Handler is bound to the main looper whatever thread first calls getUIHandler, so posted
    // work always runs on the UI thread.
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));
    // A cached value may be null if the helper has no delegate of that type, and accessors return
    // it as is.
    private final Lazy<WbxFailureHandlerActivityDelegate> mWbxFailureHandlerLazy = new Lazy<>(() -> getDelegate(WbxFailureHandlerActivityDelegate.class));
    private final Lazy<WbxBundleActivityDelegate> mWbxBundleLazy = new Lazy<>(() -> getDelegate(WbxBundleActivityDelegate.class));
    private final Lazy<WbxSupportBarActivityDelegate> mWbxSupportBarLazy = new Lazy<>(() -> getDelegate(WbxSupportBarActivityDelegate.class));
    private final Lazy<WbxBizActivityDelegate> mWbxBizActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxBizActivityDelegate.class));
    private final Lazy<WbxControllerActivityDelegate> mWbxControllerLazy = new Lazy<>(() -> getDelegate(WbxControllerActivityDelegate.class));

    public Handler getUIHandler() {
        return mUIHandlerLazy.getValue();
    }

    @Override
    public WbxBizActivityDelegate getWbxBizActivityDelegate() {
        return mWbxBizActivityDelegateLazy.getValue();
    }

    @Override
    public WbxBundleActivityDelegate getWbxBundle() {
        return mWbxBundleLazy.getValue();
    }

    @Override
    public WbxControllerActivityDelegate getWbxController() {
        return mWbxControllerLazy.getValue();
    }

    @Override
    public WbxFailureHandlerActivityDelegate getWbxFailureHandler() {
        return mWbxFailureHandlerLazy.getValue();
    }

    @Override
    public WbxInvisibleActivityDelegate getWbxInvisibleActivityDelegate() {
        // Logs a NotFoundDelegateException and returns null, so callers must check the result
        // before using it.
        PLogUtil.e("", new NotFoundDelegateException("You need to implement 'WbxInvisibleActivityDelegate'"));
        return null;
    }

    @Override
    public WbxSupportBarActivityDelegate getWbxSupportBar() {
        return mWbxSupportBarLazy.getValue();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout id of 0 skips setContentView, which leaves the subclass to build its own
        // content.
        int layoutId = getLayoutResourcesId();
        if (0 != layoutId) {
            setContentView(layoutId);
        }
        // Skips view setup when the activity is already finishing, for example when finish() was
        // called during super.onCreate.
        if (!isFinishing()) {
            // Both hooks run after the content view is set, so views from the layout can already
            // be found.
            onInitView();
            onInitViewData(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checking isInitialized avoids creating a Handler only to clear it;
        // removeCallbacksAndMessages(null) drops every pending post so none runs after
        // destruction.
        if (mUIHandlerLazy.isInitialized()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        // Disposal comes after super.onDestroy, which has already notified the delegates.
        mUIHandlerLazy.dispose();
        mWbxFailureHandlerLazy.dispose();
        mWbxBundleLazy.dispose();
        mWbxSupportBarLazy.dispose();
        mWbxBizActivityDelegateLazy.dispose();
        mWbxControllerLazy.dispose();
    }
}
