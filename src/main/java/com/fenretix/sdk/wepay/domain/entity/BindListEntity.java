/*
 * Holds the raw reply of a bound-card list query and converts it into a BindListBean. The reply
 * has a balance, two statuses, a cause, the available card type and a list of CardEntity. toBean
 * parses status and queryStatus into MerchantStatus values and maps the cards with
 * CardEntity::toBean through ListX.map. It also derives a flag from the available card type.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AvailBankCardType;
import com.fenretix.sdk.wepay.domain.bean.BindListBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class BindListEntity implements Serializable {
    private final String balance;
    private final String queryStatus;
    private final String cause;
    private final String status;
    private final String availBankCardType;
    private final List<CardEntity> bindCards;

    public BindListEntity(String balance, String queryStatus, String cause, String status, String availBankCardType,
                          List<CardEntity> bindCards) {
        this.balance = balance;
        this.queryStatus = queryStatus;
        this.cause = cause;
        this.status = status;
        this.availBankCardType = availBankCardType;
        this.bindCards = bindCards;
    }

    public String getAvailBankCardType() {
        return availBankCardType;
    }

    public String getBalance() {
        return balance;
    }

    public List<CardEntity> getBindCards() {
        return bindCards;
    }

    public String getCause() {
        return cause;
    }

    public String getQueryStatus() {
        return queryStatus;
    }

    public String getStatus() {
        return status;
    }

    public BindListBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // This local feeds only the last argument, which is true exactly when it equals
        // AvailBankCardType.ALL. The fifth argument parses the field string again with a second
        // toEnum call.
        AvailBankCardType availBankCardType = AvailBankCardType.toEnum(this.availBankCardType);
        // A null bindCards list gives Collections.emptyList() instead of being passed to
        // ListX.map.
        return new BindListBean(
                StringX.orEmpty(balance),
                MerchantStatus.toEnum(queryStatus),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                status,
                AvailBankCardType.toEnum(this.availBankCardType),
                this.bindCards != null ?
                        ListX.map(this.bindCards, CardEntity::toBean) : Collections.emptyList(),
                availBankCardType == AvailBankCardType.ALL
        );
    }
}
