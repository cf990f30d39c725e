package com.fenretix.utils.extentions;

import java.lang.annotation.Annotation;

public class AnnotationX {

    /**
     * The annotation on an enum constant's field, or null when it has none.
     */
    public static <A extends Annotation> A getAnnotation(Enum<?> constant, Class<A> type) {
        try {
            return constant.getDeclaringClass().getField(constant.name()).getAnnotation(type);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
