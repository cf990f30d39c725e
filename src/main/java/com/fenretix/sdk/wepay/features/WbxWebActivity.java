/*
 * Shows a web page in an activity opened for a result, and titles the bar from the caller or from
 * the page. goWbxWebPage passes the title and URL as intent extras, and saveInstancePool maps them
 * to the @SaveInstance fields. onInitView hands the layout's WebView to the delegate before
 * onInitViewData sets the clients and loads the URL. That order matters because the delegate
 * ignores those calls while it has no WebView. Navigating to a URL containing /jumpPage.jsp ends
 * the activity with RESULT_OK.
 */
package com.fenretix.sdk.wepay.features;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.fenretix.dns.web.DnsWebViewClient;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.InjectDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.bundle.SaveInstance;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.function.Supplier;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * H5 界面
 */
@ScanField
@WbxMixinActivityDelegate({
        WbxFailureHandlerActivityDelegateImpl.class,
        WbxBundleActivityDelegateImpl.class,
        WbxSupportBarActivityDelegateImpl.class,
        WebViewDelegateImpl.class
})
public class WbxWebActivity extends WbxBizBaseAppCompatActivity {

    @InjectDelegate(WebViewDelegateImpl.class)
    private WebViewDelegate webViewDelegate;

    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_URL = "URL";

    @SaveInstance("TITLE")
    private String mTitleContent;
    @SaveInstance("URL")
    private String mUrl;

    // reqCode comes back in the caller's onActivityResult. An empty title leaves the bar label
    // empty, so onPageFinished may fill it from the page.
    public static void goWbxWebPage(Activity activity, String title, String webUrl, int reqCode) {
        activity.startActivityForResult(new Intent(activity, WbxWebActivity.class)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_URL, webUrl), reqCode);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_h5;
    }

    @Override
    public void onCreate(@Nullable Bundle saveBundle) {
        // Called before super.onCreate so it is already in effect while the base onCreate runs.
        getWbxBundle().allowNullEvoke();
        super.onCreate(saveBundle);
    }

    @Override
    public void onInitView() {
        super.onInitView();

        webViewDelegate.setWebView((WebView) findViewById(R.id.wv));
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {

        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(mTitleContent);
        // The predicate is true only when the URI host contains one of two fixed domain fragments.
        webViewDelegate.setWebViewClient(new DnsWebViewClient(uri -> uri.getHost().contains(".checkout-one.example") || uri.getHost().contains(".checkout-two.example")) {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                // Fills only an empty label, so a title passed by the caller is never replaced by
                // the page's own.
                if (getWbxSupportBar() != null
                        && getWbxSupportBar().getLabelTextView() != null
                        && TextUtils.isEmpty(getWbxSupportBar().getLabelTextView().getText())
                        && !TextUtils.isEmpty(title)) {
                    // 标题中不包含汉字时跳过设置
                    Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
                    Matcher matcher = pattern.matcher(title);
                    // find() needs just one character in the U+4E00 to U+9FA5 range, so a mixed
                    // title such as "订单 Detail" is used while an all-Latin title is skipped.
                    if (matcher.find()) {
                        getWbxSupportBar().getLabelTextView().setText(title);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                PLogUtil.e(error.toString());
                // Cancelling means a page with a certificate error is not loaded; the error is
                // only logged.
                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the path is checked, so /pay/jumpPage.jsp?id=1 matches through its path
                // /pay/jumpPage.jsp and the query is ignored.
                if (request.getUrl().getPath() != null && request.getUrl().getPath().contains("/jumpPage.jsp")) {
                    WbxWebActivity.this.setResult(Activity.RESULT_OK);
                    WbxWebActivity.this.finish();
                    // Returning false lets the WebView still load the URL while the activity
                    // finishes.
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Unlike the request overload, this checks the whole URL string, including the
                // query.
                if (url.contains("/jumpPage.jsp")) {
                    WbxWebActivity.this.setResult(Activity.RESULT_OK);
                    WbxWebActivity.this.finish();
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webViewDelegate.setWebChromeClient(new WebChromeClient());
        // WebView加载url
        webViewDelegate.loadUrl(mUrl);
    }


    @Override
    public Map<String, Supplier<?>> saveInstancePool() {
        // The keys equal the @SaveInstance names on mTitleContent and mUrl, which pairs each field
        // with the intent extra of the same key.
        return MapX.toMap(
                Pair.create(KEY_TITLE, (Supplier<?>) () -> getIntent().getStringExtra(KEY_TITLE)),
                Pair.create(KEY_URL, (Supplier<?>) () -> getIntent().getStringExtra(KEY_URL))
        );
    }

}
