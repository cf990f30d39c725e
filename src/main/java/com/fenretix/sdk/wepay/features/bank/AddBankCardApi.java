package com.fenretix.sdk.wepay.features.bank;

import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

import java.util.List;

/**
 * View of the add-card screen: the agreement row the presenter shows once agreements arrive.
 */
public interface AddBankCardApi extends AbstractWbxMixinDelegateViewApi {

    void onAgreementLayoutVisible(boolean visible);

    void onAgreementList(List<AgreementBean> agreements);
}
