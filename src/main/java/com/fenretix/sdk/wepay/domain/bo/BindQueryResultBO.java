/*
 * Request carrying a binding id and a binding type.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class BindQueryResultBO extends EncryptionBO {

    /**
     * 卡绑定ID
     */
    private final String bindCardId;
    /**
     * 绑卡类型
     */
    private final String businessType;

    /**
     * Sets the encryption flag to true.
     */
    public BindQueryResultBO(String bindCardId, String businessType) {
        this(true, bindCardId, businessType);
    }

    /**
     * Full form taking the encryption flag explicitly.
     */
    public BindQueryResultBO(boolean encryption, String bindCardId, String businessType) {
        super(encryption);
        this.bindCardId = bindCardId;
        this.businessType = businessType;
    }
}
