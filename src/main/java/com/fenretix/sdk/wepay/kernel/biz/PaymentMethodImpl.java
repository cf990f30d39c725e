/*
 * Fetches the user's bound payment cards, balance and credit support for one token and auth mode,
 * and hands them to a caller-supplied callback. onFetch may first replay a matching cached
 * response synchronously, and it always issues a network query after that. The response is
 * rewritten for this instance's balance type, stored in a static one-entry cache on success, and
 * delivered through a handler on the caller's looper. Loading tips and error dialogs go through a
 * main-thread handler. The last dialog is kept through a soft reference, so a new dialog first
 * dismisses the old one.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.wepay.domain.bean.BindListBean;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AllCardListBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.exception.FailureAction;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer2;
import com.fenretix.utils.property.Lazy;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Objects;

public final class PaymentMethodImpl implements PaymentMethod {

    /**
     * Shared by every instance. It holds only the last query response, keyed by token and mode. It
     * is written for successful response beans only, and cleared by any other response or by the
     * failure callback.
     */
    private static Pair<Key, BindListBean> allCardListCache;

    /**
     * Cache key: two keys are equal when their tokens are equal (nulls allowed via Objects.equals)
     * and their modes are the same reference; hashCode hashes the same two fields, so it stays
     * consistent with equals.
     */
    public static final class Key {
        private final String token;
        private final PayAuthTypeBizProxy paymentMode;

        public Key(String token, PayAuthTypeBizProxy paymentMode) {
            this.token = token;
            this.paymentMode = paymentMode;
        }

        public PayAuthTypeBizProxy getPaymentMode() {
            return paymentMode;
        }

        public String getToken() {
            return token;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Objects.equals(token, key.token) && paymentMode == key.paymentMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(token, paymentMode);
        }
    }

    /**
     * Most recent error dialog, held softly; disposeAlertDialog dismisses it before a new one is
     * shown.
     */
    private Reference<Alert2ChooseDialog> mRefAlertDialog;

    /**
     * Main-thread handler passed to AndroidX.runOnUiThread for loading-tip and dialog work,
     * whatever thread the API callbacks arrive on.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * The client is built on the first getValue, which happens inside onFetch after the
     * constructor has run, so the lambda sees the final loadingAttachActivity; it receives that
     * Reference object, or this class when no activity was given.
     */
    private final Lazy<WePayApi> mWePayApiLazy = new Lazy<>(() -> new WePayApi(this.loadingAttachActivity == null ? PaymentMethodImpl.class : this.loadingAttachActivity));

    private final String token;
    private final String balance;
    private final PayAuthTypeBizProxy paymentMode;

    /** 用于biz加载loading框弹出 */
    private Reference<Activity> loadingAttachActivity;
    private final boolean enableLoading;
    private final boolean useCacheFirst;

    /**
     * The shorter constructors fill in defaults down the chain: PAY_PASSWORD mode, no loading
     * activity, loading shown, and cache-first enabled.
     */
    public PaymentMethodImpl(String token, String balance) {
        this(token, balance, PayAuthTypeBizProxy.PAY_PASSWORD);
    }

    public PaymentMethodImpl(String token, String balance, PayAuthTypeBizProxy paymentMode) {
        this(token, balance, paymentMode, null);
    }

    public PaymentMethodImpl(String token, String balance, PayAuthTypeBizProxy paymentMode, Activity loadingAttachActivity) {
        this(token, balance, paymentMode, loadingAttachActivity, true);
    }

    public PaymentMethodImpl(String token, String balance, PayAuthTypeBizProxy paymentMode, Activity loadingAttachActivity, boolean enableLoading) {
        this(token, balance, paymentMode, loadingAttachActivity, enableLoading, true);
    }

    /**
     *
     * @param token token
     * @param balance 余额类型
     * @param paymentMode 认证类型
     * @param loadingAttachActivity 显示loading的activity
     * @param enableLoading 是否显示loading
     * @param useCacheFirst 是否使用缓存优先的方式，true使用缓存，false不使用缓存
     */
    public PaymentMethodImpl(String token, String balance, PayAuthTypeBizProxy paymentMode, Activity loadingAttachActivity, boolean enableLoading, boolean useCacheFirst) {
        this.token = token;
        this.balance = balance;
        this.paymentMode = paymentMode;
        // Without an activity the field stays null, and loading falls back to the SDK-activity
        // show and the plain hide.
        if(null != loadingAttachActivity) {
            this.loadingAttachActivity = new SoftReference<>(loadingAttachActivity);
        }
        this.enableLoading = enableLoading;
        this.useCacheFirst = useCacheFirst;
    }

    /**
     * Returns null both when no activity was passed and when the soft reference has been cleared.
     */
    private Activity getLoadingAttachActivity() {
        return loadingAttachActivity == null ? null : loadingAttachActivity.get();
    }

    /**
     * The request sends the mode's constant name as its string parameter.
     */
    private String toReqParam(PayAuthTypeBizProxy paymentMode) {
        return paymentMode.name();
    }

    /**
     * Does nothing when no dialog was shown or it was collected; the reference is cleared in
     * finally, so a dismiss that throws still drops it, and the exception is only printed.
     */
    public void disposeAlertDialog() {
        if (mRefAlertDialog != null && mRefAlertDialog.get() != null) {
            try {
                mRefAlertDialog.get().dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRefAlertDialog.clear();
            }
        }
    }

    @Override
    public void onFetch(Consumer2<List<CardBean>, String, Boolean> callback, Consumer<Failure> fCallback) {
        // Captures the calling thread's looper so both callbacks come back on the thread that
        // called onFetch, not on the network callback thread.
        final Handler handler = new Handler(Looper.myLooper());
        // A cache hit calls back synchronously, and the network query below still runs, so the
        // success callback can fire twice: once with cached data and once with fresh data.
        if(useCacheFirst) {
            Key obtainedKey = new Key(token, paymentMode);
            if (allCardListCache != null && allCardListCache.first.equals(obtainedKey) && allCardListCache.second != null) {
                BindListBean bean = allCardListCache.second;
                callback.accept(bean.getBindCards(), bean.getBalance(), bean.isSupportCredit());
            }
        }

        // The loading tip targets the attach activity while it is still reachable.
        if(enableLoading) {
            AndroidX.runOnUiThread(mUiHandler, () -> {
                if (getLoadingAttachActivity() != null) {
                    LoadingTip.getInstance().show(getLoadingAttachActivity());
                } else {
                    LoadingTip.getInstance().showForSdkActivity();
                }
            });
        }
        mWePayApiLazy.getValue().queryPaymentModelList(new AllCardListBO(token, toReqParam(paymentMode)), bean -> {
            // corrBean is built by copy with only the bindCards entry supplied, each card mapped
            // through copyBeanByBalanceType(balance), so the cards reflect this instance's balance
            // type.
            final BindListBean corrBean = bean.copy(MapX.toMap(new Pair<>(BindListBean.Fields.bindCards, ListX.map(bean.getBindCards(), $new -> $new.copyBeanByBalanceType(balance)))));
            // The shared cache is replaced on every response. It is set only when both the query
            // status and the status are SUCCESS and is reset to null otherwise, so an unusable
            // response leaves no stale entry for the next cache-first fetch.
            allCardListCache = (null != corrBean && MerchantStatus.SUCCESS == corrBean.getQueryStatus() && MerchantStatus.SUCCESS == corrBean.getStatus()) ? new Pair<>(new Key(token, paymentMode), corrBean) : null;
            AndroidX.runOnUiThread(mUiHandler, () -> {
                // The tip is hidden whatever the outcome, matching the show above.
                if(enableLoading) {
                    if (getLoadingAttachActivity() != null) {
                        LoadingTip.getInstance().hide(getLoadingAttachActivity());
                    } else {
                        LoadingTip.getInstance().hide();
                    }
                }
            });
            if(null != corrBean ) {
                // Both statuses must be SUCCESS; for example, a SUCCESS status with a non-SUCCESS
                // query status falls through to the error path below.
                if (MerchantStatus.SUCCESS == corrBean.getQueryStatus() && MerchantStatus.SUCCESS == corrBean.getStatus()) {
                    handler.post(() -> {
                        callback.accept(corrBean.getBindCards(), corrBean.getBalance(), corrBean.isSupportCredit());
                    });
                    return;
                }
            }
            // Uses the server cause when it is non-empty, otherwise a fixed fallback message; the
            // dialog and the failure callback share it.
            String causeMsg = corrBean != null && !TextUtils.isEmpty(corrBean.getCause()) ? corrBean.getCause() : "未知异常";
            AndroidX.runOnUiThread(mUiHandler, () -> {
                // The dialog attaches to the activity WbxContext reports on top and is skipped
                // when there is none or it is destroyed; the failure callback is posted either
                // way.
                Activity peekActivity = WbxContext.getInstance().peekActivity();
                if(null != peekActivity && !peekActivity.isDestroyed()) {
                    disposeAlertDialog();
                    Alert2ChooseDialog dialog = new Alert2ChooseDialog();
                    mRefAlertDialog = new SoftReference<>(dialog);
                    dialog.showMessage(peekActivity, causeMsg, "", "确定");
                }
            });
            handler.post(() -> fCallback.accept(new Failure.NetworkFailure(causeMsg, FailureAction.NULL_ACTION)));
        }, (failure -> {
            if(enableLoading) {
                if (getLoadingAttachActivity() != null) {
                    LoadingTip.getInstance().hide(getLoadingAttachActivity());
                } else {
                    LoadingTip.getInstance().hide();
                }
            }

            // For these two error codes the method returns silently: no dialog, no failure
            // callback, and the cache is left as it was.
            if (failure instanceof Failure.WbxResultError
                    && (ErrorCode.EJ0000998 == ((Failure.WbxResultError) failure).getErrorEnum()
                    || ErrorCode.EM0000998 == ((Failure.WbxResultError) failure).getErrorEnum())
            ) {
                return;
            }
            AndroidX.runOnUiThread(mUiHandler, () -> {
                Activity peekActivity = WbxContext.getInstance().peekActivity();
                if(null != peekActivity && !peekActivity.isDestroyed()) {
                    disposeAlertDialog();
                    Alert2ChooseDialog dialog = new Alert2ChooseDialog();
                    mRefAlertDialog = new SoftReference<>(dialog);
                    dialog.showMessage(peekActivity, "未知异常", "", "确定");
                }
            });
            // Any other failure drops the cache and posts a NetworkFailure with the fallback
            // message to the caller's looper.
            allCardListCache = null;
            handler.post(() -> fCallback.accept(new Failure.NetworkFailure("未知异常", FailureAction.NULL_ACTION)));
        }));

    }
}
