/*
 * Captures the full answer of a validate-and-query call as raw strings and nested entities:
 * payment model, card type, order details, wallet, wallet safety, bound cards and auth items.
 * toBean is the single conversion point. It parses string codes into enums (PaymentModel,
 * AvailBankCardType, MerchantStatus, EvokeCode, PayAuthTypeBizProxy) and converts each nested
 * entity with that entity's own toBean. It replaces a null list with an empty list and a null
 * nested object with its nullable() placeholder, so none of these arguments reaches the
 * ValidateAndQueryInfoResultBean as null.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AvailBankCardType;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.OnlinePayOrderBean;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.sdk.wepay.domain.bean.ValidateAndQueryInfoResultBean;
import com.fenretix.sdk.wepay.domain.bean.WalletResultBean;
import com.fenretix.sdk.wepay.domain.bean.WalletSafetyBean;
import com.fenretix.sdk.wepay.domain.bean.WithholdingOrderBean;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class ValidateAndQueryInfoResultEntity implements Serializable {
    private final String paymentModel;
    private final String availBankCardType;
    private final String remark;
    private final String status;
    /**
     * tokenStatus reaches the bean as a string, unlike status, which toBean parses into
     * MerchantStatus.
     */
    private final String tokenStatus;
    private final String cause;
    /**
     * Parsed with EvokeCode.toEvokeCode rather than a toEnum method.
     */
    private final String businessType;
    private final String requestId;
    private final String amount;
    private final String walletId;
    private final String payAuthType;
    /**
     * This is a primitive, so it has no null case and is forwarded as is.
     */
    private final boolean hasPassword;
    private final List<CardEntity> bindCards;
    /**
     * When present, this same list reference is handed to the bean, not a copy, so later changes
     * to it are visible through both objects.
     */
    private final List<String> authItems;
    /**
     * onlinePayOrder and appPayOrder share the OnlinePayOrderEntity type, and both fall back to
     * OnlinePayOrderBean.nullable() when they are absent.
     */
    private final OnlinePayOrderEntity onlinePayOrder;
    private final OnlinePayOrderEntity appPayOrder;
    private final WithholdingOrderEntity withholdingOrder;
    private final WalletResultEntity wallet;
    private final WalletSafetyEntity walletSafety;

    public ValidateAndQueryInfoResultEntity(String paymentModel, String availBankCardType,
                                            String remark, String status, String tokenStatus,
                                            String cause, String businessType, String requestId,
                                            String amount, String walletId, String payAuthType,
                                            boolean hasPassword, List<CardEntity> bindCards,
                                            List<String> authItems, OnlinePayOrderEntity onlinePayOrder,
                                            OnlinePayOrderEntity appPayOrder,
                                            WithholdingOrderEntity withholdingOrder,
                                            WalletResultEntity wallet, WalletSafetyEntity walletSafety) {
        this.paymentModel = paymentModel;
        this.availBankCardType = availBankCardType;
        this.remark = remark;
        this.status = status;
        this.tokenStatus = tokenStatus;
        this.cause = cause;
        this.businessType = businessType;
        this.requestId = requestId;
        this.amount = amount;
        this.walletId = walletId;
        this.payAuthType = payAuthType;
        this.hasPassword = hasPassword;
        this.bindCards = bindCards;
        this.authItems = authItems;
        this.onlinePayOrder = onlinePayOrder;
        this.appPayOrder = appPayOrder;
        this.withholdingOrder = withholdingOrder;
        this.wallet = wallet;
        this.walletSafety = walletSafety;
    }

    /**
     * The getters expose the stored raw values. Callers who need enums, converted nested beans or
     * placeholders for absent parts must go through toBean instead.
     */
    public String getAmount() {
        return amount;
    }

    public OnlinePayOrderEntity getAppPayOrder() {
        return appPayOrder;
    }

    public List<String> getAuthItems() {
        return authItems;
    }

    public String getAvailBankCardType() {
        return availBankCardType;
    }

    public List<CardEntity> getBindCards() {
        return bindCards;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getCause() {
        return cause;
    }

    public OnlinePayOrderEntity getOnlinePayOrder() {
        return onlinePayOrder;
    }

    public String getPayAuthType() {
        return payAuthType;
    }

    public String getPaymentModel() {
        return paymentModel;
    }

    public String getRemark() {
        return remark;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public WalletResultEntity getWallet() {
        return wallet;
    }

    public String getWalletId() {
        return walletId;
    }

    public WalletSafetyEntity getWalletSafety() {
        return walletSafety;
    }

    public WithholdingOrderEntity getWithholdingOrder() {
        return withholdingOrder;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    /**
     * Arguments must follow the bean constructor's positional order. Many of them are strings, so
     * swapping two still compiles but mixes up values such as requestId, amount and walletId.
     */
    public ValidateAndQueryInfoResultBean toBean() {
        // A final local shadows the field so the cause lambda can capture the parsed status. The
        // lambda reports whether that value equals SUCCESS.
        final MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new ValidateAndQueryInfoResultBean(
                PaymentModel.toEnum(paymentModel)
                , AvailBankCardType.toEnum(availBankCardType)
                , StringX.orEmpty(remark)
                , status
                , StringX.orEmpty(tokenStatus)
                , StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS)
                , EvokeCode.toEvokeCode(businessType)
                , StringX.orEmpty(requestId)
                , StringX.orEmpty(amount)
                , StringX.orEmpty(walletId)
                , PayAuthTypeBizProxy.toEnum(payAuthType)
                , hasPassword
                , authItems == null ? Collections.emptyList() : authItems
                , bindCards != null ? ListX.map(bindCards, CardEntity::toBean) : Collections.emptyList()
                , onlinePayOrder != null ? onlinePayOrder.toBean() : OnlinePayOrderBean.nullable()
                , appPayOrder != null ? appPayOrder.toBean() : OnlinePayOrderBean.nullable()
                , withholdingOrder != null ? withholdingOrder.toBean() : WithholdingOrderBean.nullable()
                , wallet != null ? wallet.toBean() : WalletResultBean.nullable()
                , walletSafety != null ? walletSafety.toBean() : WalletSafetyBean.nullable()
        );
    }

}
