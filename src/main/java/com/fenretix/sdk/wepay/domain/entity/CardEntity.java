/*
 * Serializable model of one bound card as received, which toBean converts into CardBean. Strings
 * pass through StringX.orEmpty, and bankCardType and availBankCardType go through the toEnum
 * methods of CardType and AvailBankCardType. The long and boolean values are copied unchanged. The
 * constructor and toBean both take 24 values in the same order. Adding a field therefore means
 * changing the fields, the constructor, the toBean call and the CardBean constructor together.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AvailBankCardType;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * One card as the server sends it; the keys are CardBean's field names.
 */
public final class CardEntity implements Serializable {
    private final String id;
    private final String bankCardNumberDesc;
    private final String bankCode;
    private final String nameDesc;
    private final String bankCardType;
    private final String bankName;
    /**
     * Unlike the two type strings, bindStatus stays text in the bean and is not turned into an
     * enum.
     */
    private final String bindStatus;
    private final String bankLogo;
    private final String bankLogoUrl;
    private final String memberId;
    private final String phoneNumber;
    private final String usableMessage;
    private final String balance;
    /**
     * Raw text of the available card type, which toBean converts with AvailBankCardType.toEnum.
     */
    private final String availBankCardType;
    /**
     * A primitive long, so there is no null case and it is copied as is.
     */
    private final long createDateTime;
    private final boolean active;
    private final boolean defaultCard;
    /**
     * Several adjacent booleans are passed by position. Swapping two of them in the constructor or
     * in toBean would still compile but would mix up the flags.
     */
    private final boolean isBalanceFoot;
    private final boolean isSupportCredit;
    private final boolean usable;
    private final boolean needKaptcha;
    private final String idCardNum;
    private final String lastUseTime;
    private final String walletBindNumber;

    public CardEntity(String id, String bankCardNumberDesc, String bankCode, String nameDesc, String bankCardType, String bankName, String bindStatus, String bankLogo, String bankLogoUrl, String memberId, String phoneNumber, String usableMessage, String balance, String availBankCardType, long createDateTime, boolean active, boolean defaultCard, boolean isBalanceFoot, boolean isSupportCredit, boolean usable, boolean needKaptcha, String idCardNum, String lastUseTime, String walletBindNumber) {
        this.id = id;
        this.bankCardNumberDesc = bankCardNumberDesc;
        this.bankCode = bankCode;
        this.nameDesc = nameDesc;
        this.bankCardType = bankCardType;
        this.bankName = bankName;
        this.bindStatus = bindStatus;
        this.bankLogo = bankLogo;
        this.bankLogoUrl = bankLogoUrl;
        this.memberId = memberId;
        this.phoneNumber = phoneNumber;
        this.usableMessage = usableMessage;
        this.balance = balance;
        this.availBankCardType = availBankCardType;
        this.createDateTime = createDateTime;
        this.active = active;
        this.defaultCard = defaultCard;
        this.isBalanceFoot = isBalanceFoot;
        this.isSupportCredit = isSupportCredit;
        this.usable = usable;
        this.needKaptcha = needKaptcha;
        this.idCardNum = idCardNum;
        this.lastUseTime = lastUseTime;
        this.walletBindNumber = walletBindNumber;
    }

    /**
     * The two type strings become enums; the other texts go through orEmpty.
     */
    public CardBean toBean() {
        // Each argument's position must match the CardBean constructor. How an unexpected type
        // string is handled is left to CardType.toEnum and AvailBankCardType.toEnum.
        return new CardBean(
                StringX.orEmpty(id),
                StringX.orEmpty(bankCardNumberDesc),
                StringX.orEmpty(bankCode),
                StringX.orEmpty(nameDesc),
                CardType.toEnum(bankCardType),
                StringX.orEmpty(bankName),
                StringX.orEmpty(bindStatus),
                StringX.orEmpty(bankLogo),
                StringX.orEmpty(bankLogoUrl),
                StringX.orEmpty(memberId),
                StringX.orEmpty(phoneNumber),
                StringX.orEmpty(usableMessage),
                StringX.orEmpty(balance),
                AvailBankCardType.toEnum(availBankCardType),
                createDateTime,
                active,
                defaultCard,
                isBalanceFoot,
                isSupportCredit,
                usable,
                needKaptcha,
                StringX.orEmpty(idCardNum),
                StringX.orEmpty(lastUseTime),
                StringX.orEmpty(walletBindNumber)
        );
    }
}
