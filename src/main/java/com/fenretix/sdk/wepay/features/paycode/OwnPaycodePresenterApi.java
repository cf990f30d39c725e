package com.fenretix.sdk.wepay.features.paycode;

import com.fenretix.utils.function.Blocker;

/**
 * Presenter of the own pay code page, shared with its fragments.
 */
public interface OwnPaycodePresenterApi {

    /**
     * Records when password-free payment was offered; with enable30Day it is not offered again
     * for 30 days.
     */
    void addMarkFreePasswordAuthOpenTimestamp(boolean enable30Day);

    void checkAuthFreePassword();

    /**
     * Clears the stored batches and codes and the opened flag, then runs the blocker on the UI
     * thread.
     */
    void deleteTableWithRefreshOwnPaycode(Blocker blocker);

    Long getPaycodeCountByNonUsageWithNonInvalid();

    OwnPaycodeApi getViewAPI();

    boolean isAuthPaycode();

    /**
     * Starts the APP_PAY business for an order token read from the pay code.
     */
    void launchAppPayBusiness(String token);

    /**
     * Starts the password check that opens the pay code.
     */
    void launchCheckPasswordBusiness();

    void postAvailableNetworkWithDisplayLayout();

    void postDisplayLayout();

    void postPaycodeGenerate();

    void postPaycodeGenerate(boolean ignoreLoading);

    void setPaycodeAuth(boolean auth);

    /**
     * Asks whether to pause the pay code; on confirm it is closed on the server.
     */
    void showPaycodeCloseAlertDialog();
}
