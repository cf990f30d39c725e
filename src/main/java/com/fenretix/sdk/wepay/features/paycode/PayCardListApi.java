package com.fenretix.sdk.wepay.features.paycode;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

import java.util.List;

/**
 * View of the list of cards the pay code can pay from.
 */
public interface PayCardListApi extends AbstractWbxMixinDelegateViewApi {

    void onInjectAdapterData(List<CardBean> list);
}
