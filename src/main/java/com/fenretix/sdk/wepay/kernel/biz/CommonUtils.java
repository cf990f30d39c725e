/*
 * Static helpers that return the shared key storage instance and build an id string from the
 * current time plus a random offset.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.os.Build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class CommonUtils {

    public static KeyStorage getKeyStorage() {
        return KeyStorageImpl.getInstance();
    }

    public static String generateUniqueId() {
        final long time;
        final int random;
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            time = System.currentTimeMillis();
            random = ThreadLocalRandom.current().nextInt(0, 9999);
        } else {
            time = System.currentTimeMillis();
            random = new Random().nextInt(9999);
        }
        // Both branches draw an offset from 0 to 9998 and add it to the millis before formatting,
        // so time 1000 with offset 42 yields "1042".
        return String.valueOf(time + random);
    }

}
