/*
 * Presenter contract for the pay password setup page: reads and sets the entered password, runs a
 * step given a Blocker, and handles agreements.
 */
package com.fenretix.sdk.wepay.features.password;

import android.view.View;

import com.fenretix.utils.function.Blocker;

public interface SetupPwdPresenterApi {

    String getPassword();

    void setPassword(String password);

    void onHttpPayPassword(Blocker blocker);

    void showAgreementShakeAnimation(View view);

    void startNeedConfirmAgreementsPage();
}
