/*
 * SMS cool-down view that can also be asked to recheck whether its submit button is enabled.
 */
package com.fenretix.sdk.wepay.features.auth;

import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimeApi;

public interface AuthPhoneNumberApi extends SmsAuthCodeCoolTimeApi {

    void checkSubmitBtnEnableState();
}
