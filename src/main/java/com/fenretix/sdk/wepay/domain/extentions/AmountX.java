package com.fenretix.sdk.wepay.domain.extentions;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money text in yuan with two decimals, e.g. "12.5" gives "12.50".
 */
public final class AmountX {

    private AmountX() {
    }

    /**
     * Null or blank text gives "0.00". Text that is not a number is returned unchanged.
     */
    public static String toAmount(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return toAmount(BigDecimal.ZERO);
        }
        try {
            return toAmount(new BigDecimal(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    public static String toAmount(double amount) {
        return toAmount(BigDecimal.valueOf(amount));
    }

    private static String toAmount(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
