/*
 * Shows an agreement page in a WebView on a dialog-style screen and lets the user confirm it, but
 * only after the whole text has been read when the bean asks for that. The bean is restored
 * through saveInstancePool from the launching intent, and the page is loaded through the injected
 * WebView delegate. When the top-level page finishes loading, the bottom confirm bar is sized and
 * handed to the presenter to slide in. Confirm is then enabled when the scroll view nears its end,
 * or when the page height reported through the JavaScript bridge fits the screen. Confirm taps go
 * to the presenter. Back, close and taps outside the content either step back through WebView
 * history or cancel, returning RESULT_CANCELED or, in auth-item mode, reporting failure to the
 * business delegate.
 */
package com.fenretix.sdk.wepay.features.agreement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import com.fenretix.dns.web.DnsWebViewClient;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.features.WebViewDelegate;
import com.fenretix.sdk.wepay.features.WebViewDelegateImpl;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.platform.app.WbxBizDialogBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.InjectDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.bundle.SaveInstance;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Supplier;

import java.util.Locale;
import java.util.Map;

@ScanField
@WbxMixinActivityDelegate(value = WebViewDelegateImpl.class, append = true)
@InjectPresenter(AgreementPresenter.class)
public class AgreementActivity extends WbxBizDialogBaseAppCompatActivity implements AgreementApi, ViewX.OnClickRestrictedListener {

    /**
     * One key is used for the intent extra, the saved-instance entry and the cancel result; the
     * presenter writes the literal "KEY_BEAN" for its OK result, so the two must stay equal.
     */
    private static final String KEY_BEAN = "KEY_BEAN";
    /**
     * Filled from the saveInstancePool supplier, that is, the intent's parcelable extra; later
     * methods use it without a null check, so the launching intent must carry it.
     */
    @SaveInstance(KEY_BEAN)
    private AgreementBean agreement;
    /**
     * Receives confirm requests and runs the bottom-bar and centre-hint animations; it also has to
     * be told about pause and resume.
     */
    @InjectPresenterFiled
    private AgreementPresenterApi agreementPresenter;

    @InjectDelegate(WebViewDelegateImpl.class)
    private WebViewDelegate mWebViewDelegate;

    /**
     * 大部分View全局设置成员变量
     **/
    private AppCompatImageButton mCloseBtn;
    private NestedScrollView mScrollView;
    private LinearLayoutCompat mBottomLayout;
    private AppCompatTextView mAgreementHintTv;
    private AppCompatTextView mCenterHintTv;
    private AppCompatButton mConfirmBtn;
    private WebView mWebView;
    /**
     * Holds the parent of the R.id.parent view, not that view itself; a tap on it is treated as
     * leaving the screen, and its measured height bounds the page-fits check in AndroidJs.
     */
    private ViewGroup mParent;
    //是否启用确认按钮
    private boolean enableConfirm;
    //回退处理
    private boolean isClickParent;

    /**
     * Spacer under the page content whose height is set to the bottom bar's height plus its bottom
     * margin, so the end of the page can scroll clear of the bar; it is set to 0 on sub-pages.
     */
    private View mBottomSpaceView;

    //*************************************************** 生命周期函数 ***************************************************//
    @Override
    public void finish() {
        super.finish();

        // Plays the bottom exit animation for this screen, and 0 leaves the screen being returned
        // to unanimated; it runs on every finish, including the presenter's.
        overridePendingTransition(0, R.anim.wbx_sdk_bottom_exit_anim);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_agreement;
    }

    @Override
    public void onBackPressed() {
        //WebView是否存在子页面
        if (isClickParent || !mWebView.canGoBack()) {
            //判断是否为回调请求。
            boolean isAuthCallback = getWbxBundle().isAuthItem();
            // Outside auth mode the caller gets the bean back with RESULT_CANCELED; the result has
            // to be set before super.onBackPressed finishes the activity.
            if (!isAuthCallback) {
                setResult(RESULT_CANCELED, new Intent().putExtra(KEY_BEAN, agreement));
            }
            super.onBackPressed();

            // In auth mode no result is set; instead the delegate gets Status.FAIL with the
            // user-cancelled message and the business controller is disposed.
            if (isAuthCallback) {
                //授权模式，关闭当前界面，并通知入口已被取消
                getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_agreement_hint));
                getWbxController().disposeBusinessController();
            }
        } else {
            // While the WebView has history and the tap was not outside the content, back only
            // steps back a page.
            mWebView.goBack();
        }
    }

    @Override
    public void onClickRestricted(View view) {
        if (view == mParent) {
            // The flag is never reset, so once an outside tap has happened, later back presses
            // also close the screen instead of using WebView history.
            isClickParent = true;
            onBackPressed();
        } else if (view == mConfirmBtn) {
            if (enableConfirm) {
                // Passes the presenter the result of agreement.copy with a single entry that sets
                // confirm to true; the presenter then sends the confirm request.
                agreementPresenter.agreementConfirm(agreement.copy(MapX.toMap(new Pair<>("confirm", true))));
            } else {
                // While confirm is still locked, a tap plays the centre hint fade instead.
                agreementPresenter.showCenterHintAnimation(mCenterHintTv);
            }
        } else if (view == mCloseBtn) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so that it is already in effect when the base class setup
        // runs.
        getWbxBizActivityDelegate().allowNullCallback();
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.wbx_sdk_bottom_enter_anim, 0);
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mCloseBtn = findViewById(R.id.btn_close);
        mScrollView = findViewById(R.id.scrollView);
        mConfirmBtn = findViewById(R.id.btn_confirm);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mAgreementHintTv = findViewById(R.id.tv_agreementHint);
        mBottomSpaceView = findViewById(R.id.bottom_space);
        mCenterHintTv = findViewById(R.id.tv_centerHint);
        // The parent of R.id.parent becomes the tap-outside target in onResume.
        mParent = (ViewGroup) findViewById(R.id.parent).getParent();

        mWebView = findViewById(R.id.webView);
        // The delegate must get the WebView here, before onInitViewData sets its client and loads
        // the URL.
        mWebViewDelegate.setWebView(mWebView);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        final String tips = agreement.getTips();
        //判断是否需要阅读完成，才能启用确认按钮
        enableConfirm = !agreement.isReadTheWhole();
        mConfirmBtn.setBackgroundResource(enableConfirm ? R.drawable.wbx_sdk_selector_agreement : R.drawable.wbx_sdk_bg_b3b3b3_r5);

        ViewX.visibleOrGone(mAgreementHintTv, !TextUtils.isEmpty(tips));
        mAgreementHintTv.setText(tips);

        // With no tips, the bottom bar also drops its background.
        if (TextUtils.isEmpty(tips)) mBottomLayout.setBackgroundResource(0);

        ObjectX.safeRun(getSupportActionBar(), (actionBar) -> actionBar.setDisplayHomeAsUpEnabled(false));

        // The lambda given to DnsWebViewClient checks a URL by a substring match of its host
        // against two domain fragments.
        mWebViewDelegate.setWebViewClient(new DnsWebViewClient((url) ->
                url.getHost().contains(".5upay.com") || url.getHost().contains(".fenretix.com")) {

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Loading-indicator changes are posted to the view's queue and skipped when no
                // failure handler is set.
                view.post(() -> {
                    if (getWbxFailureHandler() != null) {
                        getWbxFailureHandler().handlerLoading(true);
                    }
                });
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (TextUtils.isEmpty(url))
                    return;
                // Drops the previous page's scroll listener and returns to the top, so a listener
                // left from an earlier page cannot unlock confirm for this one.
                mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
                mScrollView.scrollTo(0, 0);
                view.post(() -> {
                    if (getWbxFailureHandler() != null) {
                        getWbxFailureHandler().handlerLoading(false);
                    }
                });
                // Only the top-level page, with no back history, shows the bar; sub-pages hide it
                // and set the spacer height to 0.
                if (!view.canGoBack()) {
                    ViewX.visibleOrGone(mBottomLayout, !agreement.isConfirm());
                    if (!agreement.isConfirm()) {
                        int measuredHeight = mBottomLayout.getMeasuredHeight();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBottomLayout.getLayoutParams();
                        ViewGroup.LayoutParams layoutParams = mBottomSpaceView.getLayoutParams();
                        // Example: bar measured at 120 px with a 16 px bottom margin gives a 136
                        // px spacer, and the bar is moved 136 px down so the presenter can animate
                        // translationY back to 0.
                        layoutParams.height = measuredHeight + params.bottomMargin;
                        mBottomSpaceView.setLayoutParams(layoutParams);
                        mBottomLayout.setTranslationY(layoutParams.height);
                        agreementPresenter.showBottomConfirmAnimation(mBottomLayout);
                        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // Confirm unlocks once the visible bottom (scrollY plus view
                                // height) reaches the content height minus a fifth of the spacer.
                                // Example: content 3000 and spacer 136 give 3000 - 27 = 2973, so a
                                // 1000 px viewport unlocks at scrollY 1973.
                                int scrollOffset = v.getChildAt(0).getHeight() - layoutParams.height / 5;
                                if (scrollOffset <= v.getScrollY() + v.getHeight()) {
                                    enableConfirm = true;
                                    mConfirmBtn.setBackgroundResource(R.drawable.wbx_sdk_selector_agreement);
                                }
                            }
                        });
                        DebugLogUtils.d("WEBOX-WEBVIEW", "Begin evaluate javascript method.", null);
                        // Asks the page for document.body.scrollHeight; the answer comes back
                        // through AndroidJs.onWindowHeight, which is registered under the name
                        // "android".
                        view.post(() -> view.evaluateJavascript("javascript:window.android.onWindowHeight(document.body.scrollHeight)", null));
                    }
                } else {
                    ViewX.gone(mBottomLayout);
                    ViewGroup.LayoutParams params = mBottomSpaceView.getLayoutParams();
                    params.height = 0;
                    mBottomSpaceView.setLayoutParams(params);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of going on; safeRun skips a null
                // handler.
                ObjectX.safeRun(handler, SslErrorHandler::cancel);
            }
        });

        // Registered before loadUrl so that the script evaluated in onPageFinished can reach it.
        mWebView.addJavascriptInterface(new AndroidJs(), "android");
        mWebViewDelegate.loadUrl(agreement.getUrl());
    }

    @Override
    public void onPause() {
        super.onPause();
        agreementPresenter.onActivityPause();
        // Listeners are removed on pause and set again on resume, so taps are handled only while
        // the screen is resumed.
        ViewX.setOnClickRestrictedListener(null, mConfirmBtn, mCloseBtn, mParent);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mConfirmBtn, mCloseBtn, mParent);
        // Lets the presenter start any animation that was created but held back while paused.
        agreementPresenter.onActivityResume();

    }

    @NonNull
    @Override
    public Map<String, Supplier<?>> saveInstancePool() {
        // The supplier reads the bean from the launching intent under the same key that
        // @SaveInstance uses on agreement.
        return MapX.toMap(new Pair<>(KEY_BEAN, (Supplier<Object>) () -> getIntent().getParcelableExtra(KEY_BEAN)));
    }

    public class AndroidJs {

        private AndroidJs() {
        }

        @JavascriptInterface
        public void onWindowHeight(final int contentHeight) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Available height is the parent's measured height minus 80 dp. Example: parent
                // 2000 px at a density of 3 gives 2000 - 240 = 1760.
                final int measuredHeight = getParentView(AgreementActivity.this).getMeasuredHeight() - (int) AndroidX.dp2px(AgreementActivity.this, 80.0F);
                DebugLogUtils.d("WEBOX-WEBVIEW", String.format(Locale.CHINA, "onPageFinished >>> ContentHeight = %d, MeasuredHeight = %d", contentHeight, measuredHeight), null);
                // With 1760 available, a content height of 1500 unlocks confirm and 1800 does not;
                // 0 also unlocks, while a negative value does not.
                if ((contentHeight <= measuredHeight && contentHeight > 0) || contentHeight == 0) {
                    setEnableConfirm(AgreementActivity.this, true);
                    getConfirmBtn(AgreementActivity.this).setBackgroundResource(R.drawable.wbx_sdk_selector_agreement);
                }
            });
        }
    }

    //*************************************************** 公共函数 ***************************************************//

    public static NestedScrollView getScrollView(AgreementActivity activity) {
        return activity.mScrollView;
    }

    /**
     * Used by AndroidJs to unlock confirm from its main-thread callback.
     */
    public static void setEnableConfirm(AgreementActivity activity, boolean enableConfirm) {
        activity.enableConfirm = enableConfirm;
    }

    public static AgreementBean getAgreement(AgreementActivity activity) {
        return activity.agreement;
    }

    public static AgreementPresenterApi getAgreementPresenter(AgreementActivity activity) {
        return activity.agreementPresenter;
    }

    public static LinearLayoutCompat getBottomLayout(AgreementActivity activity) {
        return activity.mBottomLayout;
    }

    public static View getBottomSpaceView(AgreementActivity activity) {
        return activity.mBottomSpaceView;
    }

    public static AppCompatButton getConfirmBtn(AgreementActivity activity) {
        return activity.mConfirmBtn;
    }

    /**
     * Returns the tap-outside container, which is also the height reference for the page-fits
     * check.
     */
    public static ViewGroup getParentView(AgreementActivity activity) {
        return activity.mParent;
    }
}
