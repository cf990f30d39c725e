/*
 * Hosts a web payment page in a WebView and turns how it ends into a single callback to the
 * caller. onInitViewData installs a custom client, loads the URL saved from the launching intent,
 * and shows loading. The client steers every navigation: webox links start WalletPay.evoke with a
 * token and business code, other links load in the same view, and pages with an error path fail.
 * Each of these outcomes, like a back press, reports through
 * getWbxBizActivityDelegate().onCallback and then disposes the business controller. The
 * allowFinish flag is shared between the pending evoke and the outside-tap handling set up in
 * onResume.
 */
package com.fenretix.sdk.wepay.features.webpay;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.fenretix.dns.web.DnsWebViewClient;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.WebViewDelegate;
import com.fenretix.sdk.wepay.features.WebViewDelegateImpl;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.WbxBizDialogBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.InjectDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.bundle.SaveInstance;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.ShadowColor;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Supplier;

import java.util.Map;

/**
 * Implements the restricted click listener so that taps on the web view's parent, registered in
 * onResume, can close the flow.
 */
@ScanField
@WbxMixinActivityDelegate(append = true, value = WebViewDelegateImpl.class)
public class WebPayActivity extends WbxBizDialogBaseAppCompatActivity implements ViewX.OnClickRestrictedListener{
    /**
     * Tagged with the same key that saveInstancePool maps to the launching intent's extra;
     * onInitViewData loads this URL.
     */
    @SaveInstance(WEB_PAY_URL)
    private String mWebPayUrl;

    @InjectDelegate(WebViewDelegateImpl.class)
    private WebViewDelegate mWebViewDelegate;

    /**
     * False only while a wallet evoke started from a webox link is pending. During that time
     * onClickRestricted ignores outside taps, and both a new navigation and the evoke result set
     * it back to true.
     */
    private boolean allowFinish = true;

    public static final String WEB_PAY_URL = "WEB_PAY_URL";
    private WebView mWebView;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_web_pay;
    }

    /**
     * Does not call super. Instead of closing directly, it reports a user-cancel failure and
     * disposes the business controller, so the caller gets the result through the same callback
     * path as the page and evoke outcomes.
     */
    @Override
    public void onBackPressed() {
        getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_authentication_hint));
        getWbxController().disposeBusinessController();
    }

    @Override
    public void onClickRestricted(View v) {
        if (allowFinish) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the shadow color is already in place when the base class's
        // creation runs.
        getWbxInvisibleActivityDelegate().setShadowColorBeginCreated(ShadowColor.P0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears any loading tip still tied to this activity once teardown has run.
        LoadingTip.getInstance().hide(this);
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mWebView = findViewById(R.id.webView);
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        // The web view must be attached to the delegate before the client is set and the URL is
        // loaded below.
        mWebViewDelegate.setWebView(mWebView);
        // The lambda returns true only for hosts ending in .payments.example or .wallet.example,
        // such as pay.wallet.example but not wallet.example itself. It returns false when the URL
        // has no host.
        mWebViewDelegate.setWebViewClient(new DnsWebViewClient(url -> {
            String host = url.getHost();
            return host != null && (host.endsWith(".payments.example") || host.endsWith(".wallet.example"));
        }) {

            // Overridden with an empty body, so nothing happens when a page starts loading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri != null && uri.getPath() != null && uri.getPath().contains("/error/")) {
                    ObjectX.safeRun(getWbxFailureHandler(), handler -> handler.handlerLoading(false));
                    DebugLogUtils.e("WEBOX", String.format("%s: %s", getString(R.string.wbx_sdk_failed_order_need_again_order), url), null);
                    getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_failed_order_need_again_order));
                    getWbxController().disposeBusinessController();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any new navigation re-enables closing by outside tap, clearing a block left by
                // an earlier evoke.
                allowFinish = true;
                // Returns true on every path, so the WebView never handles a navigation by itself
                // and this method decides each one.
                if (isFinishing() || request == null) {
                    return true;
                }
                Uri uri = request.getUrl();
                if (uri == null) {
                    return true;
                }
                String scheme = uri.getScheme();
                if (TextUtils.equals(scheme, "webox")) {
                    String evokeCode = uri.getQueryParameter("token");
                    String authTypeStr = uri.getQueryParameter("businessCode");
                    AuthType authType = AuthType.toEnum(authTypeStr);
                    if (TextUtils.isEmpty(evokeCode)) {
                        getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_missing_token));
                    } else if (authType != null) {
                        // Blocks outside-tap closing while WalletPay.evoke runs with the merchant
                        // and wallet ids of the current evoke bundle.
                        allowFinish = false;
                        WalletPairBO pair = getWbxBundle().getEvoke().getWallet();
                        WalletPay.evoke(pair.getMerchantId(), pair.getWalletId(), evokeCode, authType, new OnEvokeResultListenerAdapter() {
                            @Override
                            public void onEvokeResult(AuthType type, Status status, String result) {
                                // Results for other AuthTypes are ignored, so the listener stays
                                // registered until the type it started reports. It then
                                // unregisters itself, stores the token as the result object,
                                // forwards WalletPay's status and text, and disposes the
                                // controller.
                                if (authType == type) {
                                    ObjectX.safeRun(getWbxFailureHandler(), handler -> handler.handlerLoading(false));
                                    allowFinish = true;
                                    WbxContext.getInstance().setResultObject(evokeCode);
                                    WalletPay.removeOnEvokeResultListener(this);
                                    getWbxBizActivityDelegate().onCallback(status, result);
                                    getWbxController().disposeBusinessController();
                                }
                            }
                        });
                    } else {
                        getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_missing_evoke_code));
                    }
                    return true;
                } else {
                    // Links with any other scheme are loaded into this same web view, so every
                    // page stays inside it.
                    view.loadUrl(uri.toString());
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the request rather than letting it proceed.
                ObjectX.safeRun(handler, SslErrorHandler::cancel);
            }
        });
        // The current wallet id goes with the load as the only entry of the map, under the key
        // wallet-id.
        String walletId = getWbxBundle().getEvoke().getWallet().getWalletId();
        mWebViewDelegate.loadUrl(mWebPayUrl,
                MapX.toMap(
                        new Pair<>("wallet-id", walletId)));
        // Loading is shown after the load has started; only the error-page and evoke-result paths
        // turn it off.
        ObjectX.safeRun(getWbxFailureHandler(), handler -> handler.handlerLoading(true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the restricted click listener from the web view's parent while the activity is
        // paused. onResume attaches it again, so outside taps act only while the screen is
        // resumed.
        ViewX.setOnClickRestrictedListener(null, (View) mWebView.getParent());
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, (View) mWebView.getParent());
    }

    @Override
    public Map<String, Supplier<?>> saveInstancePool() {
        // Maps WEB_PAY_URL to a supplier that reads the launching intent's string extra when
        // called, using the same key as mWebPayUrl's annotation.
        return MapX.toMap(new Pair<>(WEB_PAY_URL, (Supplier<?>) () -> getIntent().getStringExtra(WEB_PAY_URL)));
    }
}
