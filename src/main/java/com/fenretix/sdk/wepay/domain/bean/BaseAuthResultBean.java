package com.fenretix.sdk.wepay.domain.bean;

import java.util.List;

/**
 * Answer of the authentication check that starts a business: the items the user still has to
 * pass (EvokeCode names) and whether a payment password is set.
 */
public interface BaseAuthResultBean {

    List<String> getAuthItems();

    boolean isHasPassword();
}
