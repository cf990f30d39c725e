package com.fenretix.sdk.wepay.features.cert;

import com.fenretix.sdk.wepay.features.AbstractWbxViewApi;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;

/**
 * View of the disable-certificate sheet: gives the presenter its failure and loading handler.
 */
public interface CertDisableBottomViewApi extends AbstractWbxViewApi {

    WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate();
}
