/*
 * Declares storage for the device's PFX certificate and X.509 data, the current wallet pair, the
 * request id and device descriptors. Operations that can fail return Either, which holds either a
 * Failure or the value.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.result.Either;

import java.io.File;
import java.util.Map;

public interface KeyStorage {

    Either<Failure, File> checkPfx();

    boolean enableCert();

    boolean isRoot();

    Either<Failure, Void> savePfx(String lockHex);

    boolean checkPfx(WalletPairBO walletPairBO);

    Either<Failure, byte[]> fetchPfx();

    byte[] getPfxBytes();

    byte[] getX509();

    /**
     * Reports the outcome by running one of the two Blocker callbacks instead of returning a
     * value.
     */
    void checkX509(WalletPairBO walletPairBO, Blocker success, Blocker fail);

    void clearCache();

    void clearX509Cache();

    String getDeviceName();

    String getDeviceNumber();

    String getOSVersion();

    String getVersion();

    WalletPairBO getWallet();

    void setWallet(WalletPairBO walletPairBO);

    String getRequestId();

    void setRequestId(String requestId);

    Map<String, Object> deleteCer(WalletPairBO walletPairBO);

    void setEnableCert(boolean enableCert);
}
