package com.fenretix.sdk.wepay.features.paycode;

import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeEntity;

/**
 * Presenter of the pay code display: picks codes from the pay code database and polls the
 * server for orders paid with the shown code.
 */
public interface OwnPaycodeDisplayPresenterApi {

    void fetchQueryPaycodeOrderToken();

    PaycodeEntity getCurrentPaycode();

    void httpRequestPaycodeQueryPaymentModelList();

    void injectOwnPaycodePresenterApi(OwnPaycodePresenterApi api);

    void postDeleteInvalidPaycode();

    void postDisplayPaycode();

    void postUpdateDisplayPaycode();

    void restartQueryPaycodeOrderTokenHandlerMessages();

    void stopQueryPaycodeOrderTokenHandlerMessages();
}
