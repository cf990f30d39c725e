package com.fenretix.sdk.wepay.domain.bo;

/**
 * Asks whether paying with the chosen card needs an SMS code.
 */
public class QueryBindCardBO extends EncryptionBO {

    private final String token;

    /**
     * 所选卡的ID
     */
    private final String bindCardId;

    public QueryBindCardBO(String token, String bindCardId) {
        // Encryption defaults to true.
        super(true);
        this.token = token;
        this.bindCardId = bindCardId;
    }
}
