package com.fenretix.sdk.wepay.features.paycode;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.features.AbstractWbxViewApi;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeEntity;

/**
 * View showing the current pay code as barcode and QR code with the card it pays from.
 */
public interface OwnPaycodeDisplayApi extends AbstractWbxViewApi {

    void finishOwnPaycodeActivity();

    boolean isDestroy();

    void postClearCodeImage();

    void postDisplayPaycode(PaycodeEntity paycodeEntity);

    void setDefaultBindCard(CardBean cardBean);
}
