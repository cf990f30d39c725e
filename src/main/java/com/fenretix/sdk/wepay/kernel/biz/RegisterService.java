package com.fenretix.sdk.wepay.kernel.biz;

/**
 * Service that runs one business node of a chain.
 */
public interface RegisterService {

    RegisterBaseService register(BusinessController controller, BusinessNode businessNode);

    void handleBusiness();
}
