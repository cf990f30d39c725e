package com.fenretix.sdk.wepay.kernel.api;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;

/**
 * Internal evoke entry: starts a business by its EvokeCode.
 */
public interface HideApiService {

    void evoke(EvokeCode evokeCode, EvokeBO evokeBO);

    void evoke(String merchantId, String walletId, String token, EvokeCode evokeCode, String requestId);
}
