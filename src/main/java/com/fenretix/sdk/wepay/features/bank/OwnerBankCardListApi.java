package com.fenretix.sdk.wepay.features.bank;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

/**
 * View of the card list: switches between the list and the empty placeholder.
 */
public interface OwnerBankCardListApi extends AbstractWbxMixinDelegateViewApi {

    void onShowPlaceholderView(boolean visible);
}
