/*
 * Holds the single needKaptcha flag from a bind-card query and copies it unchanged into a
 * QueryBindCardByTokenBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.QueryBindCardByTokenBean;

import java.io.Serializable;

public final class QueryBindCardByTokenEntity implements Serializable {
    private final boolean needKaptcha;

    public QueryBindCardByTokenEntity(boolean needKaptcha) {
        this.needKaptcha = needKaptcha;
    }

    public QueryBindCardByTokenBean toBean() {
        return new QueryBindCardByTokenBean(needKaptcha);
    }
}
