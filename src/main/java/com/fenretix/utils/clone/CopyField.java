/*
 * Runtime-visible number on fields and constructor parameters; CopyUtils passes a field's value to
 * the parameter carrying the same number.
 */
package com.fenretix.utils.clone;

import com.fenretix.utils.annotation.Description;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Description("对参与Constructor(构造函数)型参的类中字段进行注解标注")
public @interface CopyField {
    int value();
}
