/*
 * Wraps the server's list of authentication items with its status and cause. The list reference is
 * stored as given, not copied, so later changes to that list show through the bean.
 */
package com.fenretix.sdk.wepay.domain.bean;

import java.util.List;

/**
 * Authentication items the server asks for.
 */
public final class AuthSourceBean {

    private final MerchantStatus status;

    private final String cause;

    private final List<String> authItems;

    public AuthSourceBean(MerchantStatus status, String cause, List<String> authItems) {
        this.status = status;
        this.cause = cause;
        this.authItems = authItems;
    }
}
