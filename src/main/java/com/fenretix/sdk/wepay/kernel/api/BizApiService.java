/*
 * Host-facing SDK switches: version and debug mode, a random keyboard, disabling sensitive
 * permissions, clearing the wallet cache, deleting a certificate for a wallet pair, and the
 * default password page mode. evoke starts a business for a merchant, wallet and token.
 */
package com.fenretix.sdk.wepay.kernel.api;

import android.app.Activity;

import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.PayAuthType;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;

import java.util.Collection;
import java.util.Map;

/**
 * Public switches and the evoke entry of the wallet SDK.
 */
public interface BizApiService {

    String getSdkVersion();

    void setDebug(boolean debugMode);

    void setRandomKeyboard(boolean b);

    /**
     * Returns a boxed Boolean, so unboxing a null result would throw.
     */
    Boolean isRandomKeyboard();

    void setDisableSensitivePermissions(boolean isDisable);

    void clearWalletCache();

    Map<String, Object> deleteCer(WalletPairBO walletPairBO);

    void evoke(String merchantId, String walletId, String token, AuthType authType, String requestId);

    PayAuthType getDefaultValidatePasswordType();

    void setDefaultValidatePasswordType(PayAuthType authType);

    Collection<Class<? extends Activity>> notRequiredScreenAdaptList();
}
