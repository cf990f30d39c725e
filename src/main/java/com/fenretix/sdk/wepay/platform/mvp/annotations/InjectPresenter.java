package com.fenretix.sdk.wepay.platform.mvp.annotations;

import com.fenretix.sdk.wepay.platform.mvp.BasePresenter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Presenters that MVPHelper creates for the annotated view (activity or fragment), one instance
 * per listed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectPresenter {
    Class<? extends BasePresenter>[] value();
}
