/*
 * Shows one locally stored paycode at a time and watches the server for a payment made with it.
 * postDisplayPaycode runs on the task loader handler. It expires stale codes, takes the first code
 * that is neither used nor invalid, marks that code and its batch DISPLAY, may ask the owning
 * presenter to generate more, and passes the code to the view. While a code is shown,
 * fetchQueryPaycodeOrderToken polls the server on a main-looper handler and reschedules itself
 * until a result ends it. mPaycodeEntity, enableQuery, lastBatchId and the static lastRequest are
 * shared between these paths. injectOwnPaycodePresenterApi must run before any poll result or
 * generate request arrives.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.PaycodeQueryOrderTokenBO;
import com.fenretix.sdk.wepay.features.AbstractWbxPresenter;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.EvokeResultMonitor;
import com.fenretix.sdk.wepay.kernel.biz.paycode.BatchStatus;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeEntity;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeSQLit;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeStatus;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeStatusWhere;
import com.fenretix.sdk.wepay.kernel.installer.OnAppRunListener;
import com.fenretix.sdk.wepay.kernel.installer.OnTopContextListener;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.utlis.NetUtils;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 主屏展示付款码
 */
public class OwnPaycodeDisplayPresenter extends AbstractWbxPresenter<OwnPaycodeDisplayApi>
        implements OwnPaycodeDisplayPresenterApi, OnTopContextListener, OnAppRunListener {

    /**
     * Minimum gap of 60,000 ms between two generate requests made from postDisplayPaycode.
     */
    private static final long INTERVAL = 60 * 1000;
    /**
     * Static, so the throttle spans every instance of this presenter. It starts at 0, so the first
     * check against INTERVAL passes.
     */
    private static long lastRequest;
    /**
     * Opened on first use with the current wallet id, so key storage must already hold a wallet by
     * then.
     */
    private final Lazy<PaycodeSQLit> mSqliteLazy = new Lazy<>(() ->
            PaycodeSQLit.getInstance(CommonUtils.getKeyStorage().getWallet().getWalletId()));
    /**
     * Kept apart from the polling handler, so clearing pending polls never drops UI posts, and the
     * reverse.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));
    private final Lazy<Handler> mQueryTokenHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));
    /**
     * The poll delay starts at 5000 ms. The predicate over the previous and new values is true
     * only when the new delay exceeds 1000 ms.
     */
    private final Delegates<Long> mNextIntervalDelegates = new Delegates<>(5000L,
            (prev, next) -> next > 1000);
    private OwnPaycodePresenterApi mOwnPaycodePresenterApi;
    private PaycodeEntity mPaycodeEntity;
    /**
     * Marks that a polling chain has started. It is written from task-loader runnables and from
     * main-looper callbacks, hence volatile.
     */
    private volatile boolean enableQuery = false;
    /**
     * Batch of the code that was on screen when the last generate request was sent.
     * postDeleteInvalidPaycode reads it.
     */
    private String lastBatchId;

    @Override
    public void fetchQueryPaycodeOrderToken() {
        // Returns without rescheduling, so the polling chain ends once the view is destroyed.
        if (mViewAPI.isDestroy()) {
            return;
        }

        // Set before the checks below, so postDisplayPaycode does not start a second chain while
        // this one waits for a certificate.
        enableQuery = true;
        // Without a certificate no request is sent. The method only re-arms itself with the
        // current delay.
        if (!CommonUtils.getKeyStorage().enableCert()) {
            if (!mQueryTokenHandlerLazy.isDispose()) {
                // Clearing first keeps at most one pending poll on this handler.
                mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
                mQueryTokenHandlerLazy.getValue()
                        .postDelayed(this::fetchQueryPaycodeOrderToken, mNextIntervalDelegates.getValue());
            }

            return;
        }

        // With no code on screen the chain stops and enableQuery stays true. postDisplayPaycode
        // then won't restart it, but restartQueryPaycodeOrderTokenHandlerMessages can.
        if (mPaycodeEntity == null) {
            return;
        }

        // The branches are tested in order, so a non-empty password-free order list wins over a
        // token in the same response. Only the last branch and the failure path reschedule.
        getWePayApi().paycodeQueryOrderToken(new PaycodeQueryOrderTokenBO(mPaycodeEntity.getWalletId()), bean -> {
                    // Polling stops, the list goes out as JSON through the result object, and the
                    // paycode activity closes.
                    if ("SUCCESS".equalsIgnoreCase(bean.getStatus()) && !bean.getPasswordFreeOrderList().isEmpty()) {
                        mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
                        WbxContext.getInstance().setResultObject(bean.getJsonStringForPasswordFreeOrderList());
                        mViewAPI.finishOwnPaycodeActivity();
                        // 其它订单
                    } else if ("SUCCESS".equalsIgnoreCase(bean.getStatus()) && !TextUtils.isEmpty(bean.getToken())) {
                        // Polling stops before the app-pay flow starts. postUpdateDisplayPaycode
                        // then invalidates the shown code and displays the next one.
                        mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
                        // 将商户订单号传出去
                        WbxContext.getInstance().setResultObject(bean.getJsonStringForMerchantOrderId());
                        mOwnPaycodePresenterApi.launchAppPayBusiness(bean.getToken());
                        postUpdateDisplayPaycode();
                    } else if ("SUCCESS".equalsIgnoreCase(bean.getStatus()) && !bean.isPayCodeSwitch()) {
                        // The code switch is off, so the stored codes are dropped and a fresh set
                        // is generated. No further poll is scheduled.
                        mOwnPaycodePresenterApi.deleteTableWithRefreshOwnPaycode(
                                () -> mOwnPaycodePresenterApi.postPaycodeGenerate());
                    } else if (ErrorCode.EJ0000020.name().equalsIgnoreCase(bean.getCode())) {
                        // This error code clears the table and replaces the screen with the
                        // authorization fragment.
                        mOwnPaycodePresenterApi.deleteTableWithRefreshOwnPaycode(
                                () -> mOwnPaycodePresenterApi.getViewAPI().replaceFragment(
                                        new OwnPaycodeAuthFragment()));
                    } else {
                        // Adopts the server's interval when the predicate accepts it. For example,
                        // 3000 makes the next poll run after 3 s. For 800 the predicate is false.
                        mNextIntervalDelegates.setValue(bean.getNextInterval());
                        if (!mQueryTokenHandlerLazy.isDispose()) {
                            mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
                            mQueryTokenHandlerLazy.getValue()
                                    .postDelayed(this::fetchQueryPaycodeOrderToken,
                                            mNextIntervalDelegates.getValue());
                        }
                    }
                },
                failure -> {
                    // A failed request retries after the current delay.
                    if (!mQueryTokenHandlerLazy.isDispose()) {
                        mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
                        mQueryTokenHandlerLazy.getValue()
                                .postDelayed(this::fetchQueryPaycodeOrderToken,
                                        mNextIntervalDelegates.getValue());
                    }
                });
    }

    @Override
    public PaycodeEntity getCurrentPaycode() {
        return mPaycodeEntity;
    }

    @Override
    public void httpRequestPaycodeQueryPaymentModelList() {
        // With an active connection the card list comes from the server and replaces the local
        // copy. Otherwise the stored list is used.
        final ConnectivityManager connectivityManager = WbxNetworkImpl.getInstance().getConnectivityManager();
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // getContext() is cast to Activity, so this presenter must be attached to an Activity.
            LoadingTip.getInstance().show((Activity) getContext());
            getWePayApi().paycodeQueryPaymentModelList(EncryptionBO.enable(), bean -> {
                                LoadingTip.getInstance().hide((Activity) getContext());
                                if ("SUCCESS".equals(bean.getStatus())) {

                                    final List<CardBean> bindCards = bean.getBindCards();

                                    // The clear and the insert are both issued before either is
                                    // awaited.
                                    final Future<Integer> table = mSqliteLazy.getValue().cardClearRecord();

                                    final Future<Void> voidFuture = mSqliteLazy.getValue().cardInsert(bindCards, null);

                                    // Both futures are awaited on the task loader thread with a
                                    // 200 ms bound each, keeping the callback thread unblocked.
                                    WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                                        ObjectX.get(table, 0, 200, TimeUnit.MILLISECONDS);
                                        ObjectX.get(voidFuture, null, 200, TimeUnit.MILLISECONDS);
                                    });

                                    // A cached card that is no longer among the bound cards is
                                    // cleared. The match relies on CardBean.equals.
                                    final CardBean cacheCardBean = WbxContext.getInstance().getCacheCardBean();

                                    if (cacheCardBean != null) {
                                        final CardBean cardBean = ListX.find(bindCards, bean2 -> bean2.equals(cacheCardBean));
                                        if (cardBean == null) {
                                            WbxContext.getInstance().setCacheCardBean(null);
                                        }
                                    }

                                    // The first returned card becomes the default. An empty list
                                    // leaves the view unchanged.
                                    if (!bindCards.isEmpty()) {
                                        mViewAPI.setDefaultBindCard(bindCards.get(0));
                                    }

                                } else {
                                    AndroidX.showToast(getContext(), bean.getSimpleMsg());
                                }
                            },
                            failure -> {
                                LoadingTip.getInstance().hide((Activity) getContext());
                                AndroidX.showToast(getContext(), failure.getCause());
                            });
        } else {

            // Offline path: the stored list is awaited for up to 200 ms on the task loader thread.
            // With the empty-list fallback nothing is set.
            final Future<List<CardBean>> future = mSqliteLazy.getValue().getCardList();

            WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {

                List<CardBean> cardBeans = ObjectX.get(future, Collections.emptyList(), 200, TimeUnit.MILLISECONDS);

                if (!cardBeans.isEmpty()) {
                    mViewAPI.setDefaultBindCard(cardBeans.get(0));
                }
            });
        }
    }

    @Override
    public void injectOwnPaycodePresenterApi(OwnPaycodePresenterApi api) {
        mOwnPaycodePresenterApi = api;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onAppBackground() {
    }

    @Override
    public void onAppForeground() {
        // Returning to the foreground invalidates the code on screen and shows the next one.
        postUpdateDisplayPaycode();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three registrations here are undone in onDestroy.
        EvokeResultMonitor.getInstance().addOnEvokeResultListener(mListener);
        WbxContext.getInstance().registerTopContextListener(this);
        WbxContext.getInstance().registerAppRunListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are cleared before disposal. The isDispose checks elsewhere then stop
        // later reschedules.
        if (!mUIHandlerLazy.isDispose()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
            mUIHandlerLazy.dispose();
        }

        if (!mQueryTokenHandlerLazy.isDispose()) {
            mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
            mQueryTokenHandlerLazy.dispose();
        }

        EvokeResultMonitor.getInstance().removeOnEvokeResultListener(mListener);
        WbxContext.getInstance().unregisterTopContextListener(this);
        WbxContext.getInstance().unregisterAppRunListener(this);
    }

    @Override
    public void postDeleteInvalidPaycode() {
        // Runs on the task loader handler, after any runnables already queued there.
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            if (!TextUtils.isEmpty(lastBatchId)) {
                final int batchCodeCount = ObjectX.get(mSqliteLazy.getValue().paycodeCountByBatchId(lastBatchId), 0);
                // The batch is deleted only when it holds exactly one code and that code is
                // counted as in use. For example, a batch of 1 with 1 in use is removed and
                // lastBatchId is reset, while a batch of 3 is kept.
                if (batchCodeCount == 1) {
                    final int inUseCount = ObjectX.get(mSqliteLazy.getValue()
                            .paycodeCountByBatchIdWithStatus(lastBatchId, PaycodeStatus.USAGE, false), 0);
                    if (batchCodeCount == inUseCount) {
                        ObjectX.get(mSqliteLazy.getValue().batchDeleteInvalid(lastBatchId), 0);
                        ObjectX.get(mSqliteLazy.getValue().paycodeDeleteInvalid(new String[]{lastBatchId}), 0);
                        lastBatchId = "";
                    }
                }
            }
            // Always marks the current code as used, so mPaycodeEntity must be non-null when this
            // runs.
            ObjectX.get(mSqliteLazy.getValue()
                    .paycodeUpdateById(PaycodeStatus.USAGE, mPaycodeEntity.getId()), 0);
        });
    }

    @Override
    public void postDisplayPaycode() {
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {

            // Checked inside the runnable because the view may be destroyed while the task waits
            // in the queue.
            if (mViewAPI.isDestroy()) {
                return;
            }

            // Expiry runs first, so an expired code is never picked below.
            final Future<Integer> integerFuture = mSqliteLazy.getValue().paycodeCheckExpireTime();

            ObjectX.get(integerFuture, 0);

            final Future<List<PaycodeEntity>> no_mPaycodeEntity = mSqliteLazy.getValue()
                    .paycodeListByOrderAesWithNonUsageWithNonInvalid(1);

            mPaycodeEntity = ListX.first(ObjectX.get(no_mPaycodeEntity, new ArrayList<>()));
            // No usable code: enableQuery is reset so a later display starts polling again, and
            // the image is cleared on the main thread.
            if (mPaycodeEntity == null) {
                enableQuery = false;
                AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), () -> mViewAPI.postClearCodeImage());
            } else {
                // Starts polling only when no chain is running, which avoids a second chain on
                // each redisplay.
                if (!enableQuery) {
                    fetchQueryPaycodeOrderToken();
                }

                // Both the batch and the code are marked DISPLAY before the counts below are read.
                ObjectX.get(mSqliteLazy.getValue()
                        .batchUpdateStatus(BatchStatus.DISPLAY, mPaycodeEntity.getBatchId()), 0);

                ObjectX.get(mSqliteLazy.getValue()
                        .paycodeUpdateByIdWithStatus(PaycodeStatus.DISPLAY, mPaycodeEntity.getId()), 0);

                final Future<Boolean> n = mSqliteLazy.getValue().batchTableHas5MinLastExpireTime();

                final Future<Integer> count = mSqliteLazy.getValue().paycodeCountByBatchIdWithStatus(mPaycodeEntity.getBatchId(),
                        new PaycodeStatusWhere(PaycodeStatus.INVALID, true),
                        new PaycodeStatusWhere(PaycodeStatus.USAGE, true),
                        true);

                boolean has5minLastExpireTime = ObjectX.get(n, false);

                int displayPaycodeSumCount = ObjectX.get(count, 0);

                long now = System.currentTimeMillis();

                if (NetUtils.isNetworkAvailable(getContext())) {
                    // A generate request needs a network connection, at least 60 s since the last
                    // one, and either fewer than 6 counted codes or a batch near its last expiry.
                    // For example, count 4 with the last request 30 s ago sends nothing, while
                    // count 4 at 61 s sends one and records this batch.
                    if ((displayPaycodeSumCount < 6 || has5minLastExpireTime) && (now - lastRequest >= INTERVAL)) {
                        lastBatchId = mPaycodeEntity.getBatchId();
                        lastRequest = now;
                        mOwnPaycodePresenterApi.postPaycodeGenerate(true);
                    }
                }

                mViewAPI.postDisplayPaycode(mPaycodeEntity);

                AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), () -> {
                });
            }
        });
    }

    @Override
    public void postUpdateDisplayPaycode() {
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            // Queued on the same handler before postDisplayPaycode queues its runnable, so the
            // shown code is invalidated before the next one is selected.
            ObjectX.get(mSqliteLazy.getValue().paycodeUpdateDisplayToInvalid(), 0);
        });

        postDisplayPaycode();
    }

    @Override
    public void restartQueryPaycodeOrderTokenHandlerMessages() {
        // Re-arms polling only when a chain was started and the handler is still alive.
        if (enableQuery && !mQueryTokenHandlerLazy.isDispose()) {
            mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
            mQueryTokenHandlerLazy.getValue()
                    .postDelayed(this::fetchQueryPaycodeOrderToken, mNextIntervalDelegates.getValue());
        }
    }

    @Override
    public void stopQueryPaycodeOrderTokenHandlerMessages() {
        // Clears the pending poll but leaves enableQuery set, so postDisplayPaycode won't restart
        // polling; only the restart method does.
        if (!mQueryTokenHandlerLazy.isDispose()) {
            mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
    }

    private final OnEvokeResultListenerAdapter mListener = new OnEvokeResultListenerAdapter() {

        @Override
        public void onAppPayResult(Status status, String rawData) {

            // Unregisters itself first, so this result is handled only once.
            EvokeResultMonitor.getInstance().removeOnEvokeResultListener(mListener);

            // Backs out of the barcode and QR code screens if either is open.
            ObjectX.safeRun((PayBarcodeLandActivity) WbxContext.getInstance().findActivity(PayBarcodeLandActivity.class),
                    ComponentActivity::onBackPressed);

            ObjectX.safeRun((PayQrcodeActivity) WbxContext.getInstance().findActivity(PayQrcodeActivity.class),
                    ComponentActivity::onBackPressed);

            mQueryTokenHandlerLazy.getValue().removeCallbacksAndMessages(null);

            // The app-pay activities are closed, then this presenter's activity.
            WbxContext.getInstance().finishActivity(EvokeCode.APP_PAY.getClasses());

            mViewAPI.finishOwnPaycodeActivity();
        }
    };
}
