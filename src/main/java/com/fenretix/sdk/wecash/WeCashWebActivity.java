/*
 * Hosts one web page in a WebView and passes page, activity and app lifecycle events to a WebProxy
 * that binds the JavaScript bridge. The static launchers put the target Uri, an optional request
 * string and two flags into the Intent. onCreate reads them back, preferring a saved Bundle, then
 * sets up the window, toolbar and WebView, loads the Uri and binds the bridge. A Uri with the
 * wecash scheme gets no WebView and may instead open a QR scanner. The scanner's result reopens
 * this activity only for an address on the configured base host.
 */
package com.fenretix.sdk.wecash;

import static com.fenretix.sdk.wecash.WebJSInterface.KEY_REQUEST_CODE_LIST;
import static com.fenretix.sdk.wecash.WebJSInterface.KEY_REQUEST_OS_BACK_PRESSED;
import static com.fenretix.sdk.wecash.WebJSInterface.KEY_REQUEST_OS_TITLE_BAR;
import static com.fenretix.sdk.wecash.WebJSInterface.KEY_REQUEST_PARAMS;
import static com.fenretix.sdk.wecash.WebJSInterface.KEY_REQUEST_URI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.utils.ToastUtils;
import com.fenretix.sdk.wecash.app.ActivityLifecycleMonitor;
import com.fenretix.sdk.wepay.interfaces.ToolBarBackColorStyle;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.function.Blocker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Sdk web
 */
public class WeCashWebActivity extends AppCompatActivity implements ActivityLifecycleMonitor.OnAppListener {

    /**
     * Page to load. Its string form is the key that the WebViewClient callbacks compare against,
     * so events for any other URL do not reach the proxy's page hooks.
     */
    private Uri mUri;
    /**
     * Opaque string handed unchanged to the proxy when binding and at each main-page start. It is
     * null when the launcher did not supply KEY_REQUEST_PARAMS.
     */
    private String mRequestParams;
    /**
     * True shows the toolbar. False hides it and lays the window out behind the transparent status
     * bar.
     */
    private boolean useOsTitleBar;
    /**
     * True sends Back straight to the default activity behaviour. False lets the proxy decide,
     * with the default passed in as a callback.
     */
    private boolean useOsBackPressed;
    /**
     * One per activity instance. It holds the bridge objects looked up through getBinderMap and
     * receives every page and lifecycle event below.
     */
    private final WebProxy mProxy = new WebProxy();

    private Toolbar toolbar;
    private TextView titleTv;
    private WebView mWebView;
    /**
     * The loading tip is shown at every page start and hidden at every finish, whatever the URL.
     * Proxy page events fire only when the URL equals mUri exactly.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onLoadResource(WebView view, String url) {
            if (TextUtils.isEmpty(url) || !url.equals(mUri.toString())) {
                return;
            }
            // Together with the call in onPageStarted, the foreground hook can run more than once
            // for one load.
            mProxy.onPageForeground(WeCashWebActivity.this, view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden before the URL check so the tip shown in onPageStarted is also cleared for
            // pages that do not match mUri.
            LoadingTip.getInstance().hide(WeCashWebActivity.this);
            if (TextUtils.isEmpty(url) || !url.equals(mUri.toString())) {
                return;
            }
            mProxy.onPageShow(WeCashWebActivity.this, view);
            // The toolbar label follows the document title of the main page only.
            titleTv.setText(view.getTitle());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoadingTip.getInstance().show(WeCashWebActivity.this);
            if (TextUtils.isEmpty(url) || !url.equals(mUri.toString())) {
                return;
            }
            // Push comes before foreground so the proxy has the Uri and request string before the
            // page is marked foreground.
            mProxy.onPagePush(WeCashWebActivity.this, view, mUri, mRequestParams);
            mProxy.onPageForeground(WeCashWebActivity.this, view);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // There is no proceed path, so any certificate error stops the load with no user
            // override.
            handler.cancel();// 证书校验失败时终止加载
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Only tel: links are intercepted; every other URL falls through to the default
            // handling.
            if ("tel".equalsIgnoreCase(url.getScheme())) {

                // The call starts only once CALL_PHONE is granted; the two later callbacks both
                // show the same long toast.
                PermissionSettings.INSTANCE.requestPermission(
                        WeCashWebActivity.this,
                        Manifest.permission.CALL_PHONE,
                        () -> startActivity(new Intent(Intent.ACTION_CALL).setData(url)),
                        permissions -> Toast.makeText(WeCashWebActivity.this, "需要授权拨打电话权限", Toast.LENGTH_LONG).show(),
                        permissions -> Toast.makeText(WeCashWebActivity.this, "需要授权拨打电话权限", Toast.LENGTH_LONG).show()
                );
                // Returning true keeps the WebView from trying to load the tel: URL itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

    };
    /**
     * Console output goes to Logcat, JS dialogs become native UI, and file chooser and permission
     * requests go to the proxy.
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Each JS console level maps to the matching Logcat level under the tag WECASH_JS.
            // Returning true marks the message as handled.
            switch (consoleMessage.messageLevel()) {
                case DEBUG:
                    Log.d("WECASH_JS", consoleMessage.message());
                    break;
                case ERROR:
                    Log.e("WECASH_JS", consoleMessage.message());
                    break;
                case LOG:
                    Log.v("WECASH_JS", consoleMessage.message());
                    break;
                case TIP:
                    Log.i("WECASH_JS", consoleMessage.message());
                    break;
                case WARNING:
                    Log.w("WECASH_JS", consoleMessage.message());
                    break;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument to invoke is false, so the answer is not retained and the page
            // can be asked again. Cancelling the dialog counts as a deny.
            new AlertDialog.Builder(WeCashWebActivity.this)
                    .setTitle(origin + "\t显示")
                    .setMessage("是否允许获取地理位置")
                    .setPositiveButton(R.string.wecash_sdk_positive_tip, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(R.string.wecash_sdk_negative_tip, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .create()
                    .show();// 由用户确认是否允许获取地理位置
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert text appears as a toast instead of a dialog. Cancelling the result at once
            // lets the page script continue without waiting.
            ToastUtils.showToast(WeCashWebActivity.this, message);
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // confirm() resolves true on the positive button and false on the negative one; the
            // title is the page URL followed by a tab.
            new AlertDialog.Builder(WeCashWebActivity.this)
                    .setTitle(url + "\t显示")
                    .setMessage(message)
                    .setPositiveButton(R.string.wecash_sdk_positive_tip, (dialog, which) -> result.confirm())
                    .setNegativeButton(R.string.wecash_sdk_negative_tip, (dialog, which) -> result.cancel())
                    .create()
                    .show();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // mWebView is assigned only on the normal onCreate path; on the wecash-scheme path the
            // request is not forwarded.
            if (mWebView != null) {
                mProxy.onPermissionRequest(WeCashWebActivity.this, mWebView, request);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the proxy will invoke filePathCallback itself;
            // false leaves the chooser to the default handling.
            return mProxy.onShowFileChooser(WeCashWebActivity.this, webView, filePathCallback, fileChooserParams);
        }

    };

    /**
     * Copies every extra of params after setting the Uri, so a KEY_REQUEST_URI inside params
     * replaces the uri argument. A null requestCode starts without expecting a result. A null uri
     * is only logged and nothing is launched.
     */
    public static void toHereWithIntentForResult(Activity activity, @NonNull Uri uri, @Nullable Intent params, @Nullable Integer requestCode) {
        if (uri == null) {
            Log.e("WE-CASH", "Web uri is null");
            return;
        }
        Intent intent = new Intent(activity, WeCashWebActivity.class)
                .putExtra(KEY_REQUEST_URI, uri);
        if (params != null) {
            intent.putExtras(params);
        }
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The Boolean arguments are stored as Serializable extras. A null flag therefore reads back as
     * false in onCreate, which shows no toolbar and routes Back through the proxy.
     */
    public static void toHereWithJsonStrForResult(Activity activity, @NonNull Uri uri, Boolean useOsTitleBar, Boolean useOsBackPressed, String requestParams, @Nullable Integer requestCode) {
        if (uri == null) {
            Log.e("WE-CASH", "Web uri is null");
            return;
        }
        Intent intent = new Intent(activity, WeCashWebActivity.class)
                .putExtra(KEY_REQUEST_URI, uri)
                .putExtra(KEY_REQUEST_PARAMS, requestParams)
                .putExtra(KEY_REQUEST_OS_TITLE_BAR, useOsTitleBar)
                .putExtra(KEY_REQUEST_OS_BACK_PRESSED, useOsBackPressed);
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * No flag extras are set, so both flags read back as false.
     */
    public static void toHereWithJsonStrForResult(Activity activity, @NonNull Uri uri, String requestParams, @Nullable Integer requestCode) {
        if (uri == null) {
            Log.e("WE-CASH", "Web uri is null");
            return;
        }
        Intent intent = new Intent(activity, WeCashWebActivity.class)
                .putExtra(KEY_REQUEST_URI, uri)
                .putExtra(KEY_REQUEST_PARAMS, requestParams);
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /* Activity lift */

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        // Values restored from the Bundle are also written back into the Intent, because
        // onSaveInstanceState reads from the Intent. This keeps the state across repeated
        // recreation.
        super.onCreate(saveInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (saveInstanceState != null) {
            mUri = saveInstanceState.getParcelable(KEY_REQUEST_URI);
            getIntent().putExtra(KEY_REQUEST_URI, mUri);
            ArrayList<Integer> requestCodeList = saveInstanceState.getIntegerArrayList(KEY_REQUEST_CODE_LIST);
            getIntent().putExtra(KEY_REQUEST_CODE_LIST, requestCodeList);
            mRequestParams = saveInstanceState.getString(KEY_REQUEST_PARAMS);
            getIntent().putExtra(KEY_REQUEST_PARAMS, mRequestParams);
            useOsTitleBar = saveInstanceState.getBoolean(KEY_REQUEST_OS_TITLE_BAR, false);
            getIntent().putExtra(KEY_REQUEST_OS_TITLE_BAR, useOsTitleBar);
            useOsBackPressed = saveInstanceState.getBoolean(KEY_REQUEST_OS_BACK_PRESSED, false);
            getIntent().putExtra(KEY_REQUEST_OS_BACK_PRESSED, useOsBackPressed);
        } else {
            mUri = getIntent().getParcelableExtra(KEY_REQUEST_URI);
            mRequestParams = getIntent().getStringExtra(KEY_REQUEST_PARAMS);
            useOsTitleBar = getIntent().getBooleanExtra(KEY_REQUEST_OS_TITLE_BAR, false);
            useOsBackPressed = getIntent().getBooleanExtra(KEY_REQUEST_OS_BACK_PRESSED, false);
        }
        // Without the toolbar, content is laid out fullscreen behind the status bar. From API 23
        // the light-status-bar flag is set. The + operator joins distinct single-bit flags, giving
        // the same value as |.
        if (!useOsTitleBar) {
            getWindow().getDecorView().setFitsSystemWindows(true);
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT<Build.VERSION_CODES.M
                    ? View.SYSTEM_UI_FLAG_VISIBLE + View.SYSTEM_UI_FLAG_LAYOUT_STABLE + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if ("wecash".equalsIgnoreCase(mUri.getScheme())) {
            if (mUri.toString().contains("scan")) {
                // The cast expects the binder map to hold a PeripheralServiceJsImpl under its own
                // class. The result returns through onActivityResult under the same 7743 code.
                PeripheralServiceJsImpl iImpl = (PeripheralServiceJsImpl) mProxy.getBinderMap().get(PeripheralServiceJsImpl.class);
                try {
                    JSONObject param = new JSONObject();
                    param.put("isShowbottomLayout", true);//布局样式
                    param.put("isShowFlashLight", true);//闪光灯按钮
                    param.put("isShowAlbum", true);//相册按钮
                    // 7743: 扫码请求码
                    iImpl.openScanCamera(this, -1, 7743, param.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AndroidBug5497Workaround.assistActivity(this);
            return;
        }
        setContentView(R.layout.wecash_activity_web);
        // Registers for app foreground and background changes; onDestroy clears it only when a
        // WebView was created, which matches this path.
        ActivityLifecycleMonitor.getInstance().setOnAppListener(this);

        // 标题栏控制
        toolbar = findViewById(R.id.wecash_toolbar);
        // The toolbar is still installed as the support action bar when hidden, so the up-arrow
        // setup below always runs.
        toolbar.setVisibility(useOsTitleBar ? View.VISIBLE : View.GONE);
        toolbar.setTitle("");
        toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_light));
        setSupportActionBar(toolbar);
        // 获取顶部栏实例
        ActionBar toolbarIns = getSupportActionBar();
        if (toolbarIns != null) {
            //设置返回键
            toolbarIns.setDisplayHomeAsUpEnabled(true);
            toolbarIns.setHomeButtonEnabled(true);
            toolbarIns.setDisplayShowTitleEnabled(false);
            toolbarIns.setHomeAsUpIndicator(ToolBarBackColorStyle.BLACK.getIndicatorIcon());
        }
        titleTv = findViewById(R.id.wecash_toolbar_name);

        // webView控制
        mWebView = findViewById(R.id.webView);
        new HeightVisibleChangeListener(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        // Remote debugging follows the app's debuggable flag and applies to every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebProxy.initWebView(mWebView);
        // Settings are applied before loadUrl so the first load already uses them.
        WebProxy.setWebSettings(this, mWebView.getSettings());
        mWebView.loadUrl(mUri.toString());
        mProxy.onBindWebJsInterface(this, mWebView, mUri, mRequestParams);

        // Runs on both the wecash-scheme path and the normal path.
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Reads from the Intent rather than the fields, so values that onCreate or
        // onRestoreInstanceState put back into the Intent are saved again.
        outState.putParcelable(KEY_REQUEST_URI, getIntent().getParcelableExtra(KEY_REQUEST_URI));
        outState.putIntegerArrayList(KEY_REQUEST_CODE_LIST, getIntent().getIntegerArrayListExtra(KEY_REQUEST_CODE_LIST));
        outState.putString(KEY_REQUEST_PARAMS, getIntent().getStringExtra(KEY_REQUEST_PARAMS));
        outState.putBoolean(KEY_REQUEST_OS_TITLE_BAR, getIntent().getBooleanExtra(KEY_REQUEST_OS_TITLE_BAR, false));
        outState.putBoolean(KEY_REQUEST_OS_BACK_PRESSED, getIntent().getBooleanExtra(KEY_REQUEST_OS_BACK_PRESSED, false));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle saveInstanceState) {
        // Runs after onStart. It resets the fields and Intent extras from the same Bundle that
        // onCreate already read.
        super.onRestoreInstanceState(saveInstanceState);
        mUri = saveInstanceState.getParcelable(KEY_REQUEST_URI);
        getIntent().putExtra(KEY_REQUEST_URI, mUri);
        ArrayList<Integer> requestCodeList = saveInstanceState.getIntegerArrayList(KEY_REQUEST_CODE_LIST);
        getIntent().putExtra(KEY_REQUEST_CODE_LIST, requestCodeList);
        mRequestParams = saveInstanceState.getString(KEY_REQUEST_PARAMS);
        getIntent().putExtra(KEY_REQUEST_PARAMS, mRequestParams);
        useOsTitleBar = saveInstanceState.getBoolean(KEY_REQUEST_OS_TITLE_BAR, false);
        getIntent().putExtra(KEY_REQUEST_OS_TITLE_BAR, useOsTitleBar);
        useOsBackPressed = saveInstanceState.getBoolean(KEY_REQUEST_OS_BACK_PRESSED, false);
        getIntent().putExtra(KEY_REQUEST_OS_BACK_PRESSED, useOsBackPressed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            ActivityLifecycleMonitor.getInstance().setOnAppListener(null);
        }
        // Receives mWebView even on the wecash-scheme path, where it was never assigned.
        mProxy.onDestroy(this, mWebView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart, onResume, onPause and onStop map to page foreground, show, hide and background,
        // in that order.
        mProxy.onPageForeground(this, mWebView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mProxy.onPageShow(this, mWebView);
    }

    @Override
    public void onPause() {
        super.onPause();
        mProxy.onPageHide(this, mWebView);
    }

    @Override
    public void onStop() {
        super.onStop();
        mProxy.onPageBackground(this, mWebView);
    }

    @Override
    public void onBackPressed() {
        if (useOsBackPressed) {
            super.onBackPressed();
            return;
        }
        // super::onBackPressed is wrapped as a Blocker that the proxy can run to perform the
        // default Back.
        mProxy.onBackPressed(this, mWebView, ((Blocker) super::onBackPressed));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan result from the wecash-scheme path. This instance exists only to host the scanner,
        // so it finishes after the result is handled.
        if (requestCode == 7743) {
            if (data != null) {
                Uri scanned = Uri.parse(data.getStringExtra("codedContent"));
                Uri base = Uri.parse(WeCashSDK.INSTANCE.getEnvironment().getBaseUrl());
                // The page exposes the native bridge, so only an address on the WeCash server opens.
                if (base.getScheme().equalsIgnoreCase(scanned.getScheme()) && base.getHost().equalsIgnoreCase(scanned.getHost())) {
                    // The new instance gets no params and no request code, so both flags read back
                    // as false.
                    toHereWithIntentForResult(this, scanned, null, null);
                } else {
                    AndroidX.showToast(this, "不支持的二维码");
                }
            } else {
                AndroidX.showToast(this, "未扫描到数据");
            }
            finish();
            return;

        }
        // Every other request code goes to the proxy.
        mProxy.onActivityResult(this, mWebView, requestCode, resultCode, data);
    }

    public Uri getUri() {
        return mUri;
    }

    /* Toolbar 控制 */

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as the Back key, including the useOsBackPressed
        // check.
        onBackPressed();
        return true;
    }

    /* AppListener */
    @Override
    public void onAppForeground() {
        // App-wide foreground change, separate from this activity's own onStart and onStop.
        mProxy.onAppForeground(this, mWebView);
    }

    @Override
    public void onAppBackground() {
        mProxy.onAppBackground(this, mWebView);
    }

}
