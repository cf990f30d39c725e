package com.fenretix.sdk.wepay.features.paycode;

/**
 * Presenter of the pay code card list.
 */
public interface PayCardListPresenterApi {

    /**
     * Loads the cards from the server, or from the pay code database when offline.
     */
    void httpRequestPaycodeQueryPaymentModelList();
}
