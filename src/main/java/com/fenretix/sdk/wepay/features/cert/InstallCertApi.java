package com.fenretix.sdk.wepay.features.cert;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

/**
 * View of the certificate screen; told when the server reports the certificate unusable.
 */
public interface InstallCertApi extends AbstractWbxMixinDelegateViewApi {

    void postCertInvalid();
}
