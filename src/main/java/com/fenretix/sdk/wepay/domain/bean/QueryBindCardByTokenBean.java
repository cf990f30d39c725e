package com.fenretix.sdk.wepay.domain.bean;

/**
 * Whether paying with the chosen card needs an SMS code.
 */
public final class QueryBindCardByTokenBean {

    private final boolean needKaptcha;

    public QueryBindCardByTokenBean(boolean needKaptcha) {
        this.needKaptcha = needKaptcha;
    }

    public boolean isNeedKaptcha() {
        return needKaptcha;
    }
}
