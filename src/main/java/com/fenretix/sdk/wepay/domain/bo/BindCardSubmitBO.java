/*
 * Request submitting a card for binding with phone number, card number, a request id, a device id
 * and whether credit cards are allowed. Both convenience constructors set the encryption flag to
 * true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class BindCardSubmitBO extends EncryptionBO {

    /**
     * 手机号
     */
    private final String phoneNumber;
    /**
     * 卡号
     */
    private final String bankCardNumber;

    /**
     * Passed through unchanged from the caller; this class neither creates nor checks it.
     */
    private final String requestId;
    /**
     * 设备ID
     */
    private final String deviceNo;
    /**
     * 是否允许绑定信用卡
     */
    @SuppressWarnings("unused")
    private final boolean allowCredit;

    /**
     * Disallows credit cards by passing allowCredit as false.
     */
    @SuppressWarnings("all")
    public BindCardSubmitBO(String phoneNumber,
                            String bankCardNumber,
                            String requestId,
                            String deviceNo) {
        this(true, phoneNumber, bankCardNumber, requestId, deviceNo, false);
    }

    /**
     * Same as the four-argument form but lets the caller allow credit cards.
     */
    @SuppressWarnings("all")
    public BindCardSubmitBO(String phoneNumber,
                            String bankCardNumber,
                            String requestId,
                            String deviceNo,
                            boolean allowCredit) {
        this(true, phoneNumber, bankCardNumber, requestId, deviceNo, allowCredit);
    }

    /**
     * The only constructor taking the encryption flag; both shorter ones end here.
     */
    public BindCardSubmitBO(boolean encryption,
                            String phoneNumber,
                            String bankCardNumber,
                            String requestId,
                            String deviceNo,
                            boolean allowCredit) {
        super(encryption);
        this.phoneNumber = phoneNumber;
        this.bankCardNumber = bankCardNumber;
        this.requestId = requestId;
        this.deviceNo = deviceNo;
        this.allowCredit = allowCredit;
    }
}
