package com.fenretix.utils.extentions;

import java.lang.reflect.Method;

public class ClassX {

    /**
     * Calls the method declared by owner (private ones too) on target and returns its result.
     */
    public static Object method(Class<?> owner, Object target, String name, Class<?>[] parameterTypes, Object[] args) throws Exception {
        Method method = owner.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
