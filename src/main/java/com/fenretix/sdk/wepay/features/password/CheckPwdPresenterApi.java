package com.fenretix.sdk.wepay.features.password;

import com.fenretix.utils.function.Blocker;

public interface CheckPwdPresenterApi {

    /**
     * Checks the pay password; afterResult runs once the check has an outcome.
     */
    void onHttpCheckTradePassword(String password, Blocker afterResult);
}
