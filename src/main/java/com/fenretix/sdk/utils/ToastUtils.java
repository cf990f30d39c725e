/*
 * Null-safe toast helpers: the resource-id overloads resolve the string first, the overloads
 * without a duration use Toast.LENGTH_SHORT, and every path ends in AndroidX.showToast.
 */
package com.fenretix.sdk.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.fenretix.utils.extentions.AndroidX;

public final class ToastUtils {
    public static void showToast(Context context, @StringRes int id) {
        ToastUtils.showToast(context, id, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, @StringRes int id, int duration) {
        // A null context returns before getString is called, so there is nothing to resolve and no
        // toast.
        if(context == null) return;

        ToastUtils.showToast(context, context.getString(id), duration);
    }

    public static void showToast(Context context, CharSequence message) {
        ToastUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        if(context == null) return;

        AndroidX.showToast(context, message, duration);
    }
}
