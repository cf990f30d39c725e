/*
 * Holds the raw status, cause and auth item list of an auth source query and builds an
 * AuthSourceBean from them.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AuthSourceBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class AuthSourceEntity implements Serializable {
    private final String status;
    private final String cause;
    private final List<String> authItems;
    public AuthSourceEntity(String status, String cause, List<String> authItems) {
        this.status = status;
        this.cause = cause;
        this.authItems = authItems;
    }

    public List<String> getAuthItems() {
        return authItems;
    }

    public String getCause() {
        return cause;
    }

    public String getStatus() {
        return status;
    }

    public AuthSourceBean toBean() {
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        // A null authItems becomes Collections.emptyList(), an immutable empty list, so the list
        // given to the bean is never null. A non-null list is passed as the same instance, not
        // copied.
        return new AuthSourceBean(
                status,
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                authItems == null ? Collections.emptyList() : authItems
        );
    }
}
