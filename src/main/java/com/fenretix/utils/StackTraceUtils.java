/*
 * Builds a short text naming the code that called into this class, found by walking a stack trace
 * taken on the current thread. The three-argument getMethod does the search: it passes over frames
 * of ignored classes and of this class, loads the first remaining frame's class, picks a declared
 * method by name, and hands frame, shortened class name and Method to a callback whose
 * StringBuilder becomes the result. The other getMethod overloads and getSimpleMethod build that
 * callback from up to three consumers that append to one shared builder in the order location,
 * class, method. simpleCanonicalName shortens the class and parameter names. No usable frame, no
 * matching method or an exception after the frame is found all give an empty string.
 */
package com.fenretix.utils;

import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer3;
import com.fenretix.utils.function.Function2;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class StackTraceUtils {

    /**
     * Appends the frame's file name and line, such as "MainActivity.java:42/"; the class name and
     * Method arguments are not used.
     */
    private static Consumer3<StringBuilder, StackTraceElement, String, Method> getTargetWithConsumer() {
        return (builder, stackTraceElement, s, method) -> {
            builder.append(stackTraceElement.getFileName())
                    .append(":")
                    .append(stackTraceElement.getLineNumber())
                    .append("/");
        };
    }

    /**
     * Appends the already shortened class name it is given, followed by "#".
     */
    private static Consumer3<StringBuilder, StackTraceElement, String, Method> getClassWithConsumer() {
        return (builder, stackTraceElement, s, method) -> {
            builder.append(s)
                    .append("#");
        };
    }

    /**
     * simpleName picks getSimpleName over the shortened full name, so a String parameter shows as
     * "String" or "j.l.String", while a primitive such as int shows as "int" either way.
     */
    private static Consumer3<StringBuilder, StackTraceElement, String, Method> getMethodWithConsumer(boolean simpleName) {
        return (builder, stackTraceElement, s, method) -> {
            builder.append(method.getName())
                    .append("(");
            Class<?>[] parameterTypes = method.getParameterTypes();
            for (Class<?> parameterType : parameterTypes) {
                if(parameterType == null){
                    continue;
                }

                String className = simpleName ? parameterType.getSimpleName() : simpleCanonicalName(parameterType);
                builder.append(className).append(",");
            }
            // Removes the comma written after the last parameter, so parameters (int, String) end
            // as "int,String)".
            int i = builder.lastIndexOf(",");
            if (i == -1) {
                builder.append(")");
            } else {
                builder.replace(i, i+1, "").append(")");
            }
        };
    }

    private static Consumer3<StringBuilder, StackTraceElement, String, Method> getMethodWithConsumer() {
        return getMethodWithConsumer(false);
    }

    public static String getMethod(Set<String> ignoreClassName, Set<String> ignoreMethodName) {
        return getMethod(ignoreClassName, ignoreMethodName, getTargetWithConsumer(), getClassWithConsumer(), getMethodWithConsumer());
    }

    public static String getMethod(Set<String> ignoreClassName, Set<String> ignoreMethodName
            , Consumer3<StringBuilder, StackTraceElement, String, Method> targetWith
            , Consumer3<StringBuilder, StackTraceElement, String, Method> classWith
            , Consumer3<StringBuilder, StackTraceElement, String, Method> methodWith
    ) {
        // All three consumers write into this one builder, so their pieces are joined in the order
        // below and returned as one string.
        final StringBuilder builder = new StringBuilder();
        return getMethod(ignoreClassName, ignoreMethodName, (stackTraceElement, s, method) -> {
            ObjectX.safeRun(targetWith, with -> with.accept(builder, stackTraceElement, s, method));
            ObjectX.safeRun(classWith, with -> with.accept(builder, stackTraceElement, s, method));
            ObjectX.safeRun(methodWith, with -> with.accept(builder, stackTraceElement, s, method));
            return builder;
        });
    }


    public static String getMethod(Set<String> ignoreClassName, Set<String> ignoreMethodName
            , Function2<StackTraceElement, String, Method, StringBuilder> then) {
        if (ignoreClassName == null) {
            ignoreClassName = new HashSet<>();
        }
        if (ignoreMethodName == null) {
            ignoreMethodName = new HashSet<>();
        }

        // Keeps this class's own frames out of the search. The entry goes into a copy, so a set
        // passed in may be unmodifiable and is left as it was.
        ignoreClassName = new HashSet<>(ignoreClassName);
        ignoreClassName.add(StackTraceUtils.class.getCanonicalName());
        StackTraceElement element = getStackTraceElement(ignoreClassName);
        if (element == null) {
            return "";
        }

        try {
            // The frame gives only a class name, which Class.forName resolves through this class's
            // class loader; a failure is caught below.
            Class<?> clazz = Class.forName(element.getClassName());
            String simpleClassName = simpleCanonicalName(clazz);
            // The Method handed on is the first declared method named as in the frame, unless that
            // name is ignored. It is chosen by name only.
            for (Method method : clazz.getDeclaredMethods()) {
                if (method != null) {
                    String methodName = method.getName();
                    // Overloads share a name, and getDeclaredMethods returns methods in no
                    // particular order, so when the frame's method is overloaded, which overload's
                    // parameters are printed is not fixed.
                    if (methodName.equals(element.getMethodName()) && !ignoreMethodName.contains(methodName)) {
                        return then.apply(element, simpleClassName, method).toString();
                    }
                }
            }

        } catch (Throwable throwable) {
            // Exceptions from loading the class and from the callback both end here and fall
            // through to the empty result.
            throwable.printStackTrace();
        }
        return "";
    }

    /**
     * Its class consumer writes the shortened class name with the line, such as
     * "c.f.a.MainActivity:42#", and its method consumer uses simple parameter names, such as
     * "onCreate(Bundle)".
     */
    public static String getSimpleMethod(Set<String> ignoreClassName, Set<String> ignoreMethodName) {
        Consumer3<StringBuilder, StackTraceElement, String, Method> classWith = (builder, stackTraceElement, s, method) -> {
            builder.append(s)
                    .append(":")
                    .append(stackTraceElement.getLineNumber())
                    .append("#");
        };
        return getMethod(ignoreClassName, ignoreMethodName, null, classWith, getMethodWithConsumer(true));
    }


    private static StackTraceElement getStackTraceElement(Set<String> ignoreClassName) {
        // The first frame is this method itself, so the scan walks through this class's own frames
        // before reaching a caller; names are compared exactly as getClassName reports them, so a
        // nested class appears as Outer$Inner.
        StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            String className = element.getClassName();
            if (ignoreClassName == null || !ignoreClassName.contains(className)) {
                return element;
            }
        }
        // Reached only when the class of every frame is in the ignore set.
        return null;
    }

    /**
     * Cuts every segment but the last to its first letter, so "com.fenretix.utils.StackTraceUtils"
     * gives "c.e.u.StackTraceUtils". A name with no dot, such as "int", is unchanged.
     */
    private static String simpleCanonicalName(Class<?> clazz) {
        StringBuilder builder = new StringBuilder();
        // getName gives JVM names, so a nested class keeps "$" in its last segment and an array
        // such as int[] gives "[I", which has no dot and is kept unchanged.
        String[] split = clazz.getName().split("\\.");
        for (int i = 0; i < split.length; i++) {
            // A null segment marks the last one, which is appended whole.
            String segment = i != split.length - 1 ? split[i] : null;
            if (segment != null) {
                segment = segment.length() > 1 ? segment.substring(0, 1) : segment;
                builder.append(segment).append(".");
            } else {
                builder.append(split[i]);
            }
        }
        return builder.toString();
    }

}
