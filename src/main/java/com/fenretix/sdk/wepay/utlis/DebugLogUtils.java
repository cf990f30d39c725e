package com.fenretix.sdk.wepay.utlis;

import android.util.Log;

import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.utils.StackTraceUtils;
import com.fenretix.utils.extentions.ListX;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Log wrappers that write only when debug mode is on. The tag is "Wbx_" followed by the method
 * name resolved from the call stack.
 */
public class DebugLogUtils {
    private DebugLogUtils() {
    }

    // Names of this class's own methods, skipped when resolving the caller for the tag
    private static final Set<String> K_NOT_INCLUDE_METHOD_SET =
            new HashSet<>(
                    ListX.map(new ArrayList<>(Arrays.asList(DebugLogUtils.class.getDeclaredMethods())),
                            Method::getName));

    /**
     * 输出调试日志
     *
     * @param msg 日志信息
     */
    public static void d(String msg) {
        // A null error logs the message alone.
        d(msg, null);
    }

    /**
     * 调试日志
     *
     * @param tag   当前TAG
     * @param msg   日志内容
     * @param error 错误信息
     */
    public static void d(String tag, String msg, Throwable error) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.d(tag, msg, error);
        }
    }

    public static void d(String msg, Throwable error) {
        // The tag is resolved from the stack before the debug check runs. That stack walk happens
        // on every call, even when nothing is written.
        d(getTag(), msg, error);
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
     * 调试日志
     *
     * @param tag   当前TAG
     * @param msg   日志内容
     * @param error 错误信息
     */
    public static void e(String tag, String msg, Throwable error) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.e(tag, msg, error);
        }
    }

    public static void e(String msg, Throwable error) {
        e(getTag(), msg, error);
    }

    /**
     * This class's name and its declared method names are passed as exclusions, which keeps these
     * wrapper frames out of the resolved method name. Matching is by name alone.
     */
    private static String getTag() {
        return new StringBuilder("Wbx_")
                .append(StackTraceUtils.getSimpleMethod(
                        new HashSet<>(Collections.singletonList(DebugLogUtils.class.getCanonicalName())),
                        K_NOT_INCLUDE_METHOD_SET)).toString();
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
     * 调试日志
     *
     * @param tag   当前TAG
     * @param msg   日志内容
     * @param error 错误信息
     */
    public static void i(String tag, String msg, Throwable error) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.i(tag, msg, error);
        }
    }

    public static void i(String msg, Throwable error) {
        i(getTag(), msg, error);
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
     * 调试日志
     *
     * @param tag   当前TAG
     * @param msg   日志内容
     * @param error 错误信息
     */
    public static void v(String tag, String msg, Throwable error) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.v(tag, msg, error);
        }
    }

    public static void v(String msg, Throwable error) {
        v(getTag(), msg, error);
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
     * 调试日志
     *
     * @param tag   当前TAG
     * @param msg   日志内容
     * @param error 错误信息
     */
    public static void w(String tag, String msg, Throwable error) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.w(tag, msg, error);
        }
    }

    public static void w(String msg, Throwable error) {
        w(getTag(), msg, error);
    }
}
