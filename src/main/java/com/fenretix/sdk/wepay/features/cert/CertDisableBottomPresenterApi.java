package com.fenretix.sdk.wepay.features.cert;

import androidx.annotation.Nullable;

import com.fenretix.utils.function.Blocker;

/**
 * Disables the certificate of this device or of another one.
 */
public interface CertDisableBottomPresenterApi {

    void onHttpDeleteCert(boolean isSelfDevices, String deviceNo, @Nullable Blocker successBlocker, Blocker failureBlock);
}
