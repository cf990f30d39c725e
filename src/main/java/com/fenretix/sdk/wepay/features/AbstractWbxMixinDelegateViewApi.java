package com.fenretix.sdk.wepay.features;

import com.fenretix.sdk.wepay.platform.app.WbxMixinDelegate;

/**
 * A view that hands its mixin delegates (bundle, controller, failure handler, biz) to
 * AbstractWbxMixinDelegatePresenter.
 */
public interface AbstractWbxMixinDelegateViewApi extends AbstractWbxViewApi, WbxMixinDelegate {
}
