/*
 * Callbacks the authentication presenter makes on its view, adding error-border effects and a
 * success dialog to the inherited SMS cooldown callbacks.
 */
package com.fenretix.sdk.wepay.features.auth;

import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimeApi;
import com.fenretix.sdk.wepay.platform.mvp.annotations.ViewAPI;

@ViewAPI
public interface AuthenticationApi extends SmsAuthCodeCoolTimeApi {

    void onStartIdNumberEditBorderErrorTipEffect();

    void onStartSmsCaptchaEditBorderErrorTipEffect();

    void onInstallCertSuccessfulDialog();
}
