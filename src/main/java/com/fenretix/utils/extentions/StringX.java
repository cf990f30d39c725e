package com.fenretix.utils.extentions;

import android.text.TextUtils;

import com.fenretix.utils.function.Supplier;

public class StringX {

    public static String empty() {
        return "";
    }

    public static String orEmpty(CharSequence s) {
        return s == null ? empty() : s.toString();
    }

    /**
     * self unless it is null or empty, then other.
     */
    public static String or(String self, String other) {
        return !TextUtils.isEmpty(self) ? self : other;
    }

    /**
     * The cause a network bean carries. A failed reply that names no cause gets the generic
     * "unknown error" text, so failure dialogs never show an empty message.
     */
    public static String causeOnNetBean(String cause, Supplier<Boolean> success) {
        if (TextUtils.isEmpty(cause) && !Boolean.TRUE.equals(success.get())) {
            return "未知异常";
        }
        return orEmpty(cause);
    }

    /**
     * Spaces removed, then one put before every fourth character: "123456789" gives
     * "1234 5678 9".
     */
    public static String formatNumberByFourDigits(String s) {
        char[] chars = orEmpty(s).replaceAll("[ ]", "").toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (i > 0 && i % 4 == 0) {
                builder.append(' ');
            }
            builder.append(chars[i]);
        }
        return builder.toString();
    }
}
