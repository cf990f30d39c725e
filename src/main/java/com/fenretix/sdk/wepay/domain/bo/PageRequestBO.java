/*
 * Paging request whose constructors chain down to defaults.
 */
package com.fenretix.sdk.wepay.domain.bo;

/**
 * 分页请求
 */
public class PageRequestBO extends EncryptionBO {

    private int limit;

    private int pageIndex;

    /**
     * Defaults to page index 1 with a limit of 20 and the encryption flag true.
     */
    public PageRequestBO() {
        this(1);
    }

    /**
     * Uses a page size of 20.
     */
    public PageRequestBO(int pageIndex) {
        this(20, pageIndex);
    }

    public PageRequestBO(int limit, int pageIndex) {
        this(true, limit, pageIndex);
    }

    public PageRequestBO(boolean encryption, int limit, int pageIndex) {
        super(encryption);
        this.limit = limit;
        this.pageIndex = pageIndex;
    }

    public int getLimit() {
        return limit;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Unlike the other request objects here, limit and page index are mutable, so one instance can
     * be reused for the next page.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
