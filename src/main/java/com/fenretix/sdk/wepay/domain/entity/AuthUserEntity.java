/*
 * Keeps the raw token, status, cause and auth status of an auth user reply and turns them into an
 * AuthUserBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AuthUserBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class AuthUserEntity implements Serializable {
    private final String token;
    private final String status;
    private final String cause;
    private final String authStatus;

    public AuthUserEntity(String token, String status, String cause, String authStatus) {
        this.token = token;
        this.status = status;
        this.cause = cause;
        this.authStatus = authStatus;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public String getCause() {
        return cause;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }


    public AuthUserBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // Two separate strings are parsed by MerchantStatus.toEnum here. status decides the
        // SUCCESS test given to causeOnNetBean, while authStatus is converted on its own and has
        // no effect on cause.
        return new AuthUserBean(
                StringX.orEmpty(token),
                status,
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                MerchantStatus.toEnum(authStatus)
        );
    }
}
