/*
 * Forwards each call made on a dynamic proxy to the wrapped callback; when the SDK debug flag is
 * on, it first shows and logs the call's arguments, with the first one read as an AuthType label.
 */
package com.fenretix.sdk.wepay.utlis;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.utils.extentions.AndroidX;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;


/**
 * 模拟代理执行方法
 */
public class CallBackInvocationHandler<T> implements InvocationHandler {
    private final T callback;
    private Context context;

    @Override
    public Object invoke(
            Object proxy,
            java.lang.reflect.Method method,
            Object[] args
    ) throws Throwable {
        // Joins the non-empty arguments: the first becomes an AuthType label, and later ones are
        // appended with a leading comma.
        StringBuilder sb = new StringBuilder();
        for (Object obj : args != null ? args : new Object[0]) {
            String s = "";
            if (obj != null && !TextUtils.isEmpty(obj.toString())) {
                // If the AuthType lookup fails, s stays "" and sb stays empty, so the next
                // non-empty argument is tried as the label instead.
                if (sb.toString().length() == 0) {
                    try {
                        s = AuthType.valueOf(obj.toString()).getLabel();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        DebugLogUtils.w("AuthType obj Unable to convert！obt{ " + obj.toString() + "}");
                    }
                } else {
                    s = new StringBuilder(",")
                            .append(obj.toString()).toString();
                }
                sb.append(s);
            }
        }
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            AndroidX.showToast(context, new StringBuilder("执行回调:").append(String.valueOf(sb.toString())).toString(), Toast.LENGTH_LONG);
        }
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            DebugLogUtils.i(new StringBuilder("执行回调:").append(String.valueOf(sb.toString())).toString());
        }
        // The wrapped callback's return value is passed back through the proxy.
        return method.invoke(callback, args);
    }

    public CallBackInvocationHandler(Context context, T callback) {
        this.callback = callback;
        this.context = context;
    }
}
