package com.fenretix.sdk.wepay.features.sensetime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Face states the liveness SDK reports in onFaceStatusChanged.
 */
public final class SenseFaceQuality {

    private SenseFaceQuality() {
    }

    /**
     * Marks an int holding a face state: 1 no face found, 2 face out of bounds, other values a face
     * being checked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
    public @interface SenseIDFaceQuality {
    }
}
