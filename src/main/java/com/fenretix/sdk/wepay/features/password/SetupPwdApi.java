/*
 * View contract of the pay-password setup screen. It reports whether the agreement is enabled,
 * shows a failure state, and sets the agreement checkbox and its rich text from a list of
 * agreements.
 */
package com.fenretix.sdk.wepay.features.password;

import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

import java.util.List;

public interface SetupPwdApi extends AbstractWbxMixinDelegateViewApi {

    boolean isEnableAgreement();

    void onFailureUi();

    void setAgreementCheckboxChecked(boolean isChecked);

    void setAgreementRichText(List<AgreementBean> agreementBeanList);
}
