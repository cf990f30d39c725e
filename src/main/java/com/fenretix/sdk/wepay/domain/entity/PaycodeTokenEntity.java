/*
 * Extends the common pay-code result with a token, polling interval, pay-code switch,
 * password-free order list and merchant order id. It flattens all of these, inherited fields
 * included, into one PaycodeTokenBean. The inherited status, code, cause and error are private to
 * the base, so they are read back through its getters.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeTokenBean;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Order state of the shown pay code.
 */
public class PaycodeTokenEntity extends PaycodeBaseResultEntity {
    private final String token;
    /**
     * Boxed, so it may be null; unboxing a null would throw, which is why toBean checks it before
     * use.
     */
    private final Long nextInterval;
    private final String payCodeSwitch;
    /**
     * Stored as given, not copied; toBean hands this same list to the bean when it is not null.
     */
    private final List<Map<String, Object>> passwordFreeOrderList;
    private final String merchantOrderId;

    public PaycodeTokenEntity(String token, Long nextInterval, String payCodeSwitch, List<Map<String, Object>> passwordFreeOrderList, String merchantOrderId, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.token = token;
        this.nextInterval = nextInterval;
        this.payCodeSwitch = payCodeSwitch;
        this.passwordFreeOrderList = passwordFreeOrderList;
        this.merchantOrderId = merchantOrderId;
    }

    /**
     * A missing interval becomes 0, which the poller ignores. payCodeSwitch is true only for "OPEN",
     * in any case.
     */
    public PaycodeTokenBean toBean() {
        // Calling equalsIgnoreCase on the constant lets a null switch yield false instead of
        // throwing. A null order list becomes Collections.emptyList().
        return new PaycodeTokenBean(
                StringX.orEmpty(token),
                nextInterval != null ? nextInterval : 0L,
                "OPEN".equalsIgnoreCase(payCodeSwitch),
                passwordFreeOrderList != null ? passwordFreeOrderList : Collections.emptyList(),
                StringX.orEmpty(merchantOrderId),
                StringX.orEmpty(getStatus()),
                StringX.orEmpty(getCode()),
                StringX.orEmpty(getCause()),
                StringX.orEmpty(getError())
        );
    }
}
