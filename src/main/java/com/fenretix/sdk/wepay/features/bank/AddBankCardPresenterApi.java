package com.fenretix.sdk.wepay.features.bank;

import android.app.Activity;

/**
 * What the add-card screen asks of its presenter: the typed card number and phone, the bind
 * submit and the result query after the bank's redirect page.
 */
public interface AddBankCardPresenterApi {

    void onHttpFetchBindCardResult(Class<? extends Activity> activity);

    void onHttpSubmitBindCardData();

    void setAddBankCardNumber(CharSequence text);

    void setAddBankPhoneNumber(CharSequence text);
}
