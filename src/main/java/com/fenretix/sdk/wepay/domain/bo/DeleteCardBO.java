/*
 * Request carrying the id of a bound card, with a getter for it; the one-argument constructor sets
 * the encryption flag to true.
 */
package com.fenretix.sdk.wepay.domain.bo;

public class DeleteCardBO extends EncryptionBO {

    /**
     * 删除卡的ID
     */
    private final String bindCardId;

    public DeleteCardBO(String bindCardId) {
        this(true, bindCardId);
    }

    public DeleteCardBO(boolean encryption, String bindCardId) {
        super(encryption);
        this.bindCardId = bindCardId;
    }


    public String getBindCardId() {
        return bindCardId;
    }
}
