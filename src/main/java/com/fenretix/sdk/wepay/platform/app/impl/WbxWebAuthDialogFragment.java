/*
 * Shows a dialog that the user cannot cancel. It holds a title, a web page, a checkbox and up to
 * two buttons, and hands the checkbox state to callbacks supplied by the caller. getInstance puts
 * the title, URI and checkbox hint into the fragment arguments. The caller should call
 * setSubmitListener and setCancelListener before the view is created, because onViewCreated reads
 * the button labels once when it binds the views, configures the WebView and loads the URI. Click
 * listeners are attached only between onResume and onPause. The key listener that swallows the
 * back key is attached only between onStart and onStop.
 */
package com.fenretix.sdk.wepay.platform.app.impl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenretix.dns.web.DnsWebViewClient;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.platform.app.WbxBasePercentageDialogFragment;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer1;

public class WbxWebAuthDialogFragment extends WbxBasePercentageDialogFragment implements ViewX.OnClickRestrictedListener, DialogInterface.OnKeyListener {
    /**
     * Argument keys, shared by getInstance for writing and by the getters for reading.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_URI = "KEY_URI";
    public static final String KEY_CHECKBOX_HINT = "KEY_CHECKBOX_HINT";
    public CheckedTextView mCheckbox;
    public View mLimitLine;
    public Button mCancelBtn;
    public Button mSubmitBtn;
    /**
     * Button labels, read only in onViewCreated. Changing them after the view exists does not
     * change the button text. A null or empty label hides that button and the divider line.
     */
    public String submit;
    public String cancel;
    /**
     * Each callback receives this fragment and the checkbox's checked state at the moment its
     * button is clicked.
     */
    private Consumer1<DialogFragment, Boolean> submitConsumer;
    private Consumer1<DialogFragment, Boolean> cancelConsumer;

    /**
     * Title, URI and hint go into the arguments Bundle, which the fragment framework keeps across
     * recreation. The labels and callbacks are plain fields set by the setters.
     */
    public static DialogFragment getInstance(String title, Uri uri, String checkboxHint) {
        WbxWebAuthDialogFragment dialog = new WbxWebAuthDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putParcelable(KEY_URI, uri);
        args.putString(KEY_CHECKBOX_HINT, checkboxHint);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Enables JavaScript, DOM storage, multiple windows and automatic window opening. Blocks mixed
     * content and lets this view accept third-party cookies.
     */
    private static void setWebSettings(WebView settingsWebView) {
        settingsWebView.requestFocus();
        final WebSettings settings = settingsWebView.getSettings();
        // 使用javascript
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 缓存模式
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);


        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // HTTP subresources on an HTTPS page are never loaded.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(settingsWebView, true);
    }

    public String getCheckboxHint() {
        return ObjectX.safeRun(getArguments(), bundle -> bundle.getString(KEY_CHECKBOX_HINT), null);
    }

    public String getTitle() {
        return ObjectX.safeRun(getArguments(), bundle -> bundle.getString(KEY_TITLE), null);
    }

    public Uri getUri() {
        return ObjectX.safeRun(getArguments(), bundle -> (Uri) bundle.getParcelable(KEY_URI));
    }

    /**
     * Chooses the branch by the identity of the clicked view. The checkbox is toggled by hand here
     * because a CheckedTextView does not flip its own state on click.
     */
    @Override
    public void onClickRestricted(View v) {
        if (mCancelBtn == v) {
            ObjectX.safeRun(cancelConsumer, consumer -> consumer.accept(WbxWebAuthDialogFragment.this, mCheckbox.isChecked()));
        } else if (mSubmitBtn == v) {
            ObjectX.safeRun(submitConsumer, consumer -> consumer.accept(WbxWebAuthDialogFragment.this, mCheckbox.isChecked()));
        } else if (mCheckbox == v) {
            mCheckbox.setChecked(!mCheckbox.isChecked());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wbx_sdk_dialog_web_auth, container, false);
    }

    /**
     * Returning true for both the down and up events of the back key consumes it, so back never
     * closes the dialog. All other keys pass through.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, mCancelBtn, mSubmitBtn, mCheckbox);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mCancelBtn, mSubmitBtn, mCheckbox);
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is expected to be non-null here because onStart and onStop bracket the time
        // the dialog is shown.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDialog().setOnKeyListener(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        // Together with onKey, this leaves the buttons' callbacks as the only way out of the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final TextView titleView = view.findViewById(R.id.title_tv);
        final String title = getTitle();
        titleView.setText(title);
        // Visibility follows the argument title only. onPageFinished later changes the text but
        // not the visibility.
        ViewX.visibleOrGone(titleView, !TextUtils.isEmpty(title));
        mLimitLine = view.findViewById(R.id.limit_line);
        mCheckbox = view.findViewById(R.id.checkbox);
        mCheckbox.setText(getCheckboxHint());
        mCancelBtn = view.findViewById(R.id.cancel_btn);
        mSubmitBtn = view.findViewById(R.id.submit_btn);

        mSubmitBtn.setText(submit);
        if (TextUtils.isEmpty(submit)) {
            // If both labels are empty, both buttons and the divider are hidden.
            ViewX.gone(mSubmitBtn, mLimitLine);
        }

        mCancelBtn.setText(cancel);
        if (TextUtils.isEmpty(cancel)) {
            ViewX.gone(mCancelBtn, mLimitLine);
        }
        final WebView webView = view.findViewById(R.id.webview);
        setWebSettings(webView);
        webView.setWebChromeClient(new WebChromeClient());
        // The predicate accepts a URI only when its host is non-null and ends with one of the two
        // suffixes. The suffixes start with a dot, so a host equal to a suffix without its leading
        // dot is rejected.
        webView.setWebViewClient(new DnsWebViewClient((uri) -> {
            final String host = uri.getHost();
            return host != null && (host.endsWith(".wallet.example") || host.endsWith(".provider.example"));
        }) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                final String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                PLogUtil.e(error.toString());
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // A null URI leaves the WebView blank.
        final Uri uri = getUri();
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    /**
     * Returns this so calls can be chained. It must run before onViewCreated for the label to
     * show.
     */
    public WbxWebAuthDialogFragment setCancelListener(String value, Consumer1<DialogFragment, Boolean> listener) {
        cancel = value;
        cancelConsumer = listener;
        return this;
    }

    public WbxWebAuthDialogFragment setSubmitListener(String value, Consumer1<DialogFragment, Boolean> listener) {
        submit = value;
        submitConsumer = listener;
        return this;
    }
}
