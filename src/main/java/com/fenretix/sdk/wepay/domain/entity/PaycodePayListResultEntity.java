/*
 * Holds the bound cards and a balance string from a pay-list response. It builds a
 * PaycodePayListResultBean in which every card bean carries that balance.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodePayListResultBean;
import com.fenretix.utils.extentions.ListX;

import java.util.List;

public class PaycodePayListResultEntity extends PaycodeBaseResultEntity {
    private final List<CardEntity> bindCards;
    private final String balance;

    public PaycodePayListResultEntity(List<CardEntity> bindCards, String balance, String status, String code, String cause, String error) {
        super(status, code, cause, error);

        this.bindCards = bindCards;
        this.balance =balance;
    }

    public PaycodePayListResultBean toBean() {
        return new PaycodePayListResultBean(
          ListX.map(bindCards, (CardEntity cardEntity) -> {
              CardBean cardBean = cardEntity.toBean();
              return cardBean.copyBeanByBalanceType(balance);
          }),
                getStatus(),
                getCode(),
                getCause(),
                getError());
    }

}
