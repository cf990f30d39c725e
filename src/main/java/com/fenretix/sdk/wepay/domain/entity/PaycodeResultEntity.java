/*
 * Wraps the code data and expiry text of one pay code and converts them to a PaycodeResultBean.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeResultBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * One pay code of a generated batch.
 */
public final class PaycodeResultEntity implements Serializable {
    private final String codeData;
    private final String expireTime;

    public PaycodeResultEntity(String codeData, String expireTime) {
        this.codeData = codeData;
        this.expireTime = expireTime;
    }

    /**
     * Each text passes through StringX.orEmpty; expireTime stays text and is not parsed here.
     */
    public PaycodeResultBean toBean() {
        return new PaycodeResultBean(
                StringX.orEmpty(codeData),
                StringX.orEmpty(expireTime)
        );
    }
}
