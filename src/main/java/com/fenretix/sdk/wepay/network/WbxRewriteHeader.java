package com.fenretix.sdk.wepay.network;

import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.KeyStorage;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.volley.oio.RewriteHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers of every wallet request: the wallet pair and request id it is sent for. The response
 * side (WbxRewriteResponseBody, WbxResponseBodyChecker) reads them back from the same request to
 * decide whether the answer belongs to the stored wallet and which wallet a certificate error
 * concerns.
 */
final class WbxRewriteHeader implements RewriteHeader {

    @Override
    public Map<String, String> getHeaders() {
        KeyStorage keyStorage = CommonUtils.getKeyStorage();
        WalletPairBO wallet = keyStorage.getWallet();
        Map<String, String> headers = new HashMap<>();
        headers.put("merchantId", StringX.orEmpty(wallet == null ? null : wallet.getMerchantId()));
        headers.put("walletId", StringX.orEmpty(wallet == null ? null : wallet.getWalletId()));
        headers.put("requestId", StringX.orEmpty(keyStorage.getRequestId()));
        return headers;
    }
}
