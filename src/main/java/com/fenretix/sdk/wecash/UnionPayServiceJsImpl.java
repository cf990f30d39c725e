/*
 * Lets the page start a UnionPay payment: the payload from JavaScript is handed to e90.G with the
 * current activity. The outcome returns through onActivityResult, and its "pay_result" extra is
 * forwarded to the page's onUnionPayResultCallback.
 */
package com.fenretix.sdk.wecash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import y.i.z.h.i.f.u.b.j.lifeshb.e90;

final class UnionPayServiceJsImpl extends BaseWebJsInterface {

    @Override
    public String interfaceName() {
        return "androidWecashUnionPayService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANUnionPay";
    }

    @JavascriptInterface
    public void unionPay(String payload) {
        e90.G(getActivity(), null, null, payload, "00");
    }

    @Override
    public void onActivityResult(@NonNull WeCashWebActivity activity, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {
        // Results are not filtered by request code, so any result whose extras hold a non-empty
        // pay_result is forwarded.
        if (data == null){
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        String str = bundle.getString("pay_result");
        if (!TextUtils.isEmpty(str)) {
            webView.loadUrl(String.format(Locale.CHINA, "javascript:onUnionPayResultCallback(`%s`)", str));
        }
    }
}
