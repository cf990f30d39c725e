/*
 * Serializable server model of a card-binding query result, which toBean converts into
 * BindQueryResultInfoBean. The texts go through StringX.orEmpty. bindStatus and cardType are
 * parsed by the toEnum methods of MerchantStatus and CardType, so the bean carries enums rather
 * than raw strings.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.BindQueryResultInfoBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class BindQueryResultInfoEntity implements Serializable {
    private final String bankName;
    private final String bindCardId;
    private final String bindStatus;
    private final String cardType;
    private final String token;

    public BindQueryResultInfoEntity(String bankName, String bindCardId, String bindStatus, String cardType, String token) {
        this.bankName = bankName;
        this.bindCardId = bindCardId;
        this.bindStatus = bindStatus;
        this.cardType = cardType;
        this.token = token;
    }

    /**
     * The arguments follow the bean constructor's order: bank name, card id, status enum, card
     * type enum, token.
     */
    public BindQueryResultInfoBean toBean() {
        return new BindQueryResultInfoBean(
                StringX.orEmpty(bankName),
                StringX.orEmpty(bindCardId),
                MerchantStatus.toEnum(bindStatus),
                CardType.toEnum(cardType),
                StringX.orEmpty(token)
        );
    }
}
