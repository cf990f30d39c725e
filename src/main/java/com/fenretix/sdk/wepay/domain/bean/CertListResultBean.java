/*
 * Holds one page of the wallet's certificate devices plus totalCount. totalCount is a separate int
 * from the list, so it need not equal certItems.size().
 */
package com.fenretix.sdk.wepay.domain.bean;

import java.util.List;

/**
 * One page of the wallet's certificate devices.
 */
public final class CertListResultBean {

    private final List<CertItemBean> certItems;

    private final int totalCount;

    public CertListResultBean(List<CertItemBean> certItems, int totalCount) {
        this.certItems = certItems;
        this.totalCount = totalCount;
    }

    public List<CertItemBean> getCertItems() {
        return certItems;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
