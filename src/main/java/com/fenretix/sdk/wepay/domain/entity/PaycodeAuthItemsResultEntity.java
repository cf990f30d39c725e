/*
 * Wraps a pay-code authorization-items response: the base status fields plus a nested wallet, a
 * list of auth items, a password flag and two without-code strings, which toBean reduces to
 * booleans.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeAuthItemsResultBean;
import com.fenretix.sdk.wepay.domain.bean.WalletResultBean;

import java.util.List;

public class PaycodeAuthItemsResultEntity extends PaycodeBaseResultEntity {
    private final WalletResultEntity wallet;
    private final boolean hasPassword;
    private final String hasWithoutCode;
    private final String withoutCodeStatus;
    private final List<String> authItems;


    public PaycodeAuthItemsResultEntity(String status, String code, String cause, String error,
                                        WalletResultEntity wallet,
                                        List<String> authItems,
                                        boolean hasPassword,
                                        String hasWithoutCode,
                                        String withoutCodeStatus ) {
        super(status,code,cause,error);

        this.wallet = wallet;
        this.authItems = authItems;
        this.hasPassword = hasPassword;
        this.hasWithoutCode = hasWithoutCode;
        this.withoutCodeStatus = withoutCodeStatus;

    }

    public PaycodeAuthItemsResultBean toBean() {
        
        // A null wallet becomes WalletResultBean.nullable() rather than null. hasWithoutCode
        // counts as true only for "true", and withoutCodeStatus only for "OPEN", both ignoring
        // case, so null or any other text gives false. authItems and the base fields are passed on
        // unchanged, without StringX.orEmpty.
        return new PaycodeAuthItemsResultBean(
                    wallet != null ? wallet.toBean() : WalletResultBean.nullable(),

                    "true".equalsIgnoreCase(hasWithoutCode),

                    "OPEN".equalsIgnoreCase(withoutCodeStatus),

                    authItems,

                    hasPassword,

                    getStatus(), getCode(), getCause(), getError() );

    }
}
