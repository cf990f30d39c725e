package com.fenretix.sdk.wepay.platform.app.delegate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Delegate implementations mixed into the annotated activity. With append() the superclass's
 * delegates are kept as well; without it this list replaces them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WbxMixinActivityDelegate {
    Class<? extends WbxActivityLifecycleDelegate>[] value();

    boolean append() default false;
}
