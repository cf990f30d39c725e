/*
 * Immutable answer that also meets BaseAuthResultBean through its auth items and password flag.
 * Besides plain getters it derives display values. toAmountValue and toBalanceValue pass the raw
 * yuan texts through AmountX.toAmount, and toFeeAmount parses the withdrawal fee into a number.
 * The wallet and the withholding order are dereferenced without null checks. Whoever builds this
 * bean must therefore supply objects for both, such as the nullable() placeholders of
 * WalletResultBean and WithholdingOrderBean.
 */
package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.domain.extentions.AmountX;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;

import java.util.List;

/**
 * Answer of validateAndQueryInfo: the business the token stands for, what it pays with,
 * the authentication items still needed, and the wallet.
 */
public final class ValidateAndQueryInfoResultBean implements BaseAuthResultBean {

    private final PaymentModel paymentModel;

    private final AvailBankCardType availBankCardType;

    private final String remark;

    private final MerchantStatus status;

    private final String tokenStatus;

    private final String cause;

    private final EvokeCode businessType;

    private final String requestId;

    /**
     * 付款金额, 元
     */
    private final String amount;

    private final String walletId;

    private final PayAuthTypeBizProxy payAuthType;

    /**
     * 是否已设置支付密码
     */
    private final boolean hasPassword;

    private final List<String> authItems;

    private final List<CardBean> bindCards;

    private final OnlinePayOrderBean onlinePayOrder;

    private final OnlinePayOrderBean appPayOrder;

    private final WithholdingOrderBean withholdingOrder;

    private final WalletResultBean wallet;

    private final WalletSafetyBean walletSafety;

    public ValidateAndQueryInfoResultBean(PaymentModel paymentModel, AvailBankCardType availBankCardType, String remark, MerchantStatus status, String tokenStatus, String cause, EvokeCode businessType, String requestId, String amount, String walletId, PayAuthTypeBizProxy payAuthType, boolean hasPassword, List<String> authItems, List<CardBean> bindCards, OnlinePayOrderBean onlinePayOrder, OnlinePayOrderBean appPayOrder, WithholdingOrderBean withholdingOrder, WalletResultBean wallet, WalletSafetyBean walletSafety) {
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
        this.authItems = authItems;
        this.bindCards = bindCards;
        this.onlinePayOrder = onlinePayOrder;
        this.appPayOrder = appPayOrder;
        this.withholdingOrder = withholdingOrder;
        this.wallet = wallet;
        this.walletSafety = walletSafety;
    }

    /**
     * The payment amount as money text with two decimals.
     */
    public String toAmountValue() {
        // amount is passed exactly as received, so its null or empty handling is left to AmountX.
        return AmountX.toAmount(amount);
    }

    /**
     * The wallet balance as the server sent it.
     */
    public String toBalance() {
        // wallet must not be null here, or a NullPointerException is thrown. With the
        // WalletResultBean.nullable() placeholder the balance is the empty string.
        return wallet.getBalance();
    }

    /**
     * The wallet balance as money text with two decimals.
     */
    public String toBalanceValue() {
        // Goes through toBalance, so the raw and the formatted balance always read the same wallet
        // text.
        return AmountX.toAmount(toBalance());
    }

    /**
     * The withdrawal fee in yuan; 0 when there is none or it is not a number.
     */
    public double toFeeAmount() {
        try {
            // withholdingOrder must be non-null. An empty fee, as in
            // WithholdingOrderBean.nullable(), fails to parse and gives 0, while "1.50" gives 1.5.
            // Only NumberFormatException is caught, so a null fee text still throws a
            // NullPointerException.
            return Double.parseDouble(withholdingOrder.getFeeAmount());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAmount() {
        return amount;
    }

    public AvailBankCardType getAvailBankCardType() {
        return availBankCardType;
    }

    public List<CardBean> getBindCards() {
        return bindCards;
    }

    public PaymentModel getPaymentModel() {
        return paymentModel;
    }

    public PayAuthTypeBizProxy getPayAuthType() {
        return payAuthType;
    }

    public WalletSafetyBean getWalletSafety() {
        return walletSafety;
    }

    public WalletResultBean getWallet() {
        return wallet;
    }

    public OnlinePayOrderBean getOnlinePayOrder() {
        return onlinePayOrder;
    }

    public OnlinePayOrderBean getAppPayOrder() {
        return appPayOrder;
    }

    public EvokeCode getBusinessType() {
        return businessType;
    }

    /**
     * Required by BaseAuthResultBean. The stored list reference is returned, not a copy.
     */
    @Override
    public List<String> getAuthItems() {
        return authItems;
    }

    /**
     * Also required by BaseAuthResultBean.
     */
    @Override
    public boolean isHasPassword() {
        return hasPassword;
    }
}
