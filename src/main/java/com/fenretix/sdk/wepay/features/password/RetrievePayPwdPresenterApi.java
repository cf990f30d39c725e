/*
 * Presenter contract that takes the typed identification number and sends the ID check request.
 */
package com.fenretix.sdk.wepay.features.password;

import android.text.Editable;

public interface RetrievePayPwdPresenterApi {

    void onHttpAuthID();

    void setIdentificationNumber(Editable s);
}
