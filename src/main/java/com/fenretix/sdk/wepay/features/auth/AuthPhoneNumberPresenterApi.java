/*
 * Presenter contract of the phone check. It takes the typed SMS code and credit-card date and
 * security code, starts the SMS cool-down, and fetches or submits for a bound card or a new
 * binding.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.text.Editable;

public interface AuthPhoneNumberPresenterApi {

    void onHttpFetchSmsCodeForAlreadyBoundBankCard();

    void onHttpFetchSmsCodeForNewBankCardBind();

    void onHttpSubmitAlreadyBoundBankCard();

    void onHttpSubmitNewBankCardBind();

    void setCreditCardEffectiveDate(Editable effectiveDate);

    void setCreditCardSecurityCode(Editable securityCode);

    void setSmsCode(Editable smsCode);

    void startSmsCodeCoolTimer();
}
