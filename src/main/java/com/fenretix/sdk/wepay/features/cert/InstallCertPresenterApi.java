package com.fenretix.sdk.wepay.features.cert;

import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.sdk.wepay.domain.bo.PageRequestBO;
import com.fenretix.utils.function.Consumer;

/**
 * The certificate screen's presenter: the paged device list and the certificate-download SMS.
 */
public interface InstallCertPresenterApi {

    PageRequestBO getPageRequest();

    int getTotalCount();

    void increasePageIndex();

    void onHttpAuthSms();

    void onHttpQueryCertList(Consumer<CertListResultBean> consumer);
}
