/*
 * Presenter contract that takes an ID number and SMS code, fetches the code with a cool-down, and
 * installs the certificate.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.text.Editable;

public interface AuthenticationPresenterApi {

    void onHttpFetchSmsCode();

    void onHttpInstallCert();

    void setIdentificationNumber(Editable editable);

    void setSmsCaptchaCode(Editable editable);

    void startSmsCodeCoolTimer();
}
