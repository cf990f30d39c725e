package com.fenretix.sdk.wepay.utlis;

import android.content.Context;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * A new random id of 16 hex characters.
     */
    public static String getUUID16(Context context) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
