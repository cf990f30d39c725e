/*
 * Serializable server model of one agreement, which toBean maps into AgreementBean. Each text
 * field passes through StringX.orEmpty on the way, while the confirm and readTheWhole flags are
 * copied unchanged. The arguments are positional, so their order here must match the AgreementBean
 * constructor.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

/**
 * One agreement of an agreement query.
 */
public final class AgreementEntity implements Serializable {
    private final String id;
    private final String url;
    private final String title;
    private final String tips;
    private final boolean confirm;
    private final boolean readTheWhole;

    public AgreementEntity(String id, String url, String title, String tips, boolean confirm, boolean readTheWhole) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.tips = tips;
        this.confirm = confirm;
        this.readTheWhole = readTheWhole;
    }

    /**
     * Builds a new bean on each call, and this entity itself is left unchanged.
     */
    public AgreementBean toBean() {
        return new AgreementBean(
                StringX.orEmpty(id),
                StringX.orEmpty(url),
                StringX.orEmpty(title),
                StringX.orEmpty(tips),
                confirm,
                readTheWhole
        );
    }
}
