/*
 * Holds four wallet safety flags and copies them unchanged into a WalletSafetyBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.WalletSafetyBean;

import java.io.Serializable;

/**
 * Face-scan and password-free switches of the wallet.
 */
public final class WalletSafetyEntity implements Serializable {
    /**
     * Face-scan flags come first, then password-free flags, each as an enable value and a switch
     * value. The constructor and toBean use this same order, and because all four are boolean, a
     * swap would still compile.
     */
    private final boolean enableFaceScan;
    private final boolean switchFaceScan;
    private final boolean enableFreePassword;
    private final boolean switchFreePassword;

    public WalletSafetyEntity(boolean enableFaceScan, boolean switchFaceScan, boolean enableFreePassword, boolean switchFreePassword) {
        this.enableFaceScan = enableFaceScan;
        this.switchFaceScan = switchFaceScan;
        this.enableFreePassword = enableFreePassword;
        this.switchFreePassword = switchFreePassword;
    }

    public WalletSafetyBean toBean() {
        return new WalletSafetyBean(enableFaceScan, switchFaceScan, enableFreePassword, switchFreePassword);
    }
}
