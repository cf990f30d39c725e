package com.fenretix.sdk.wepay.utlis;

import android.util.Log;

import com.fenretix.utils.StackTraceUtils;
import com.fenretix.utils.extentions.ListX;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Uses the same tag scheme as DebugLogUtils but ignores the debug flag: every call here is
 * written.
 */
public class PLogUtil {
    private PLogUtil() {
    }

    // Names of this class's own methods, skipped when resolving the caller for the tag
    private static final Set<String> K_NOT_INCLUDE_METHOD_SET =
            new HashSet<>(
                    ListX.map(new ArrayList<>(Arrays.asList(PLogUtil.class.getDeclaredMethods())),
                            Method::getName));

    /**
     * 输出调试日志
     *
     * @param msg 日志信息
     */
    public static void d(String msg) {
        d(msg, null);
    }

    /**
     * 调试日志
     *
     * @param error 错误信息
     */
    public static void d(String msg, Throwable error) {
        // The tag is rebuilt from the stack on every call. There is no caching.
        Log.d(getTag(), msg, error);
    }

    /**
     * 输出错误的日志
     *
     * @param msg 日志消息
     */
    public static void e(String msg) {
        e(msg, null);
    }

    /**
     * @param error 错误信息
     */
    public static void e(String msg, Throwable error) {
        Log.e(getTag(), msg, error);
    }

    /**
     * This class and its own method names are excluded from the stack lookup, which keeps these
     * wrappers out of the tag. The exclusion set is built from the declared methods, so it changes
     * when a method is added or renamed.
     */
    private static String getTag() {
        return new StringBuilder("Wbx_").append(StackTraceUtils.getSimpleMethod(
                new HashSet<>(
                        Collections.singletonList(PLogUtil.class.getCanonicalName())
                ),
                K_NOT_INCLUDE_METHOD_SET
        )).toString();
    }

    /**
     * 输出普通的日志
     *
     * @param msg 日志消息
     */
    public static void i(String msg) {
        i(msg, null);
    }

    /**
     * @param error 错误信息
     */
    public static void i(String msg, Throwable error) {
        Log.i(getTag(), msg, error);
    }

    /**
     * 输出调试信息
     *
     * @param msg 调试消息
     */
    public static void v(String msg) {
        v(msg, null);
    }

    /**
     * @param error 错误信息
     */
    public static void v(String msg, Throwable error) {
        Log.v(getTag(), msg, error);
    }

    /**
     * 输出警告日志
     *
     * @param msg 日志消息
     */
    public static void w(String msg) {
        w(msg, null);
    }

    /**
     * @param error 错误信息
     */
    public static void w(String msg, Throwable error) {
        Log.w(getTag(), msg, error);
    }
}
