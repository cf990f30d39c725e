/*
 * Holds a wallet query result as received and maps it in toBean to a WalletResultBean. The status
 * string becomes a MerchantStatus, and the other strings pass through StringX.orEmpty.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.WalletResultBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * 钱包结果实体.
 */
public final class WalletResultEntity implements Serializable {

    private final String walletId;
    private final String status;
    private final String balance;
    private final String cause;
    private final String idCardNoDesc;
    private final String nameDesc;
    private final String mobileDesc;

    /**
     * Stores every argument as given, null included; no value is checked until toBean.
     */
    public WalletResultEntity(String walletId, String status, String balance, String cause, String idCardNoDesc, String nameDesc, String mobileDesc) {
        this.walletId = walletId;
        this.status = status;
        this.balance = balance;
        this.cause = cause;
        this.idCardNoDesc = idCardNoDesc;
        this.nameDesc = nameDesc;
        this.mobileDesc = mobileDesc;
    }

    public String getBalance() {
        return balance;
    }

    public String getCause() {
        return cause;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getMobileDesc() {
        return mobileDesc;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public String getStatus() {
        return status;
    }

    public String getWalletId() {
        return walletId;
    }

    public WalletResultBean toBean() {
        // Computed once and captured by the causeOnNetBean supplier, so cause handling is decided
        // by the same status the bean carries. The lambda capture requires the local to be
        // effectively final.
        final MerchantStatus merchantStatus = MerchantStatus.toEnum(this.status);

        return new WalletResultBean(
                StringX.orEmpty(this.walletId),
                merchantStatus,
                StringX.orEmpty(this.balance),

                StringX.causeOnNetBean(this.cause, () -> merchantStatus == MerchantStatus.SUCCESS),
                StringX.orEmpty(this.idCardNoDesc),
                StringX.orEmpty(this.nameDesc),
                StringX.orEmpty(this.mobileDesc)
        );
    }

}
