/*
 * View side of the agreement screen; it adds nothing to the mixin delegate view contract.
 */
package com.fenretix.sdk.wepay.features.agreement;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

public interface AgreementApi extends AbstractWbxMixinDelegateViewApi {
}
