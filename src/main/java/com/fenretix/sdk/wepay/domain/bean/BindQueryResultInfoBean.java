/*
 * Holds the outcome of a card binding, read back after the bank confirmed it: bank name, card id
 * and type, the binding's MerchantStatus and a token. All five are fixed by the constructor.
 */
package com.fenretix.sdk.wepay.domain.bean;

/**
 * Outcome of a card binding, queried after the bank confirmed it.
 */
public final class BindQueryResultInfoBean {

    private final String bankName;

    private final String bindCardId;

    private final MerchantStatus bindStatus;

    private final CardType cardType;

    /**
     * Token returned with the binding result, passed to whatever request follows the bind.
     */
    private final String token;

    public BindQueryResultInfoBean(String bankName, String bindCardId, MerchantStatus bindStatus, CardType cardType, String token) {
        this.bankName = bankName;
        this.bindCardId = bindCardId;
        this.bindStatus = bindStatus;
        this.cardType = cardType;
        this.token = token;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBindCardId() {
        return bindCardId;
    }

    public MerchantStatus getBindStatus() {
        return bindStatus;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getToken() {
        return token;
    }
}
