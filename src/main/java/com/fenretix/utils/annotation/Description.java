package com.fenretix.utils.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documentation only; never read at run time.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Description {
    String value() default "";

    String[] lines() default {};
}
