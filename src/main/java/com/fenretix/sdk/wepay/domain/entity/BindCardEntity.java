/*
 * Holds the eleven raw strings of a bind-card reply, read through getters and converted into a
 * BindCardBean by toBean. toBean hands them to the BindCardBean constructor in the same order the
 * constructor takes them, with cause first and bindCardRedirectUrl last. status and bindStatus
 * become MerchantStatus values, code becomes an ErrorCode and cardType becomes a CardType. cause
 * goes to causeOnNetBean, and the remaining six strings pass through StringX.orEmpty.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.BindCardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class BindCardEntity implements Serializable {
    private final String cause;
    private final String bindStatus;
    private final String kaptchaId;
    private final String bindCardId;
    private final String status;
    private final String code;
    private final String cardType;
    private final String bankName;
    private final String token;
    private final String needRedirect;

    /**
     * All eleven parameters are strings, so a swapped pair of arguments still compiles; the order
     * has to match the assignments below.
     */
    public BindCardEntity(String cause, String bindStatus, String kaptchaId, String bindCardId, String status,
                          String code, String cardType, String bankName, String token, String needRedirect, String bindCardRedirectUrl) {
        this.cause = cause;
        this.bindStatus = bindStatus;
        this.kaptchaId = kaptchaId;
        this.bindCardId = bindCardId;
        this.status = status;
        this.code = code;
        this.cardType = cardType;
        this.bankName = bankName;
        this.token = token;
        this.needRedirect = needRedirect;
        this.bindCardRedirectUrl = bindCardRedirectUrl;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBindCardId() {
        return bindCardId;
    }

    public String getBindCardRedirectUrl() {
        return bindCardRedirectUrl;
    }

    public String getBindStatus() {
        return bindStatus;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getNeedRedirect() {
        return needRedirect;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    /**
     * Declared after the getters but, being final, assigned in the constructor like the other
     * fields.
     */
    private final String bindCardRedirectUrl;

    public BindCardBean toBean() {
        // Parsed once and used both for the SUCCESS test given to causeOnNetBean and as the bean's
        // fifth argument; bindStatus is parsed separately.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new BindCardBean(
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                MerchantStatus.toEnum(bindStatus),
                StringX.orEmpty(kaptchaId),
                StringX.orEmpty(bindCardId),
                status,
                ErrorCode.toEnum(code),
                CardType.toEnum(cardType),
                StringX.orEmpty(bankName),
                StringX.orEmpty(token),
                StringX.orEmpty(needRedirect),
                StringX.orEmpty(bindCardRedirectUrl)
        );
    }
}
