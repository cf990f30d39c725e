/*
 * Runs the wallet's "own paycode" screen: picks which fragment to show (auth, display or refresh),
 * calls the remote open, generate and close paycode APIs, and caches each generated batch of
 * paycodes in a per-wallet SQLite store. Flags for paycode authorization and free-password timing
 * live in the "WBX_CONFIG" SharedPreferences. Database work is posted to the task loader handler
 * from WbxContext, and results are sent back through a main-looper Handler. postDisplayLayout is
 * the entry point; it leads to postAvailableNetworkWithDisplayLayout and then postPaycodeGenerate,
 * which stores the batch and picks the final fragment.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.WalletSafetyBean;
import com.fenretix.sdk.wepay.domain.bo.PaycodeGenerateBO;
import com.fenretix.sdk.wepay.domain.bo.PaycodeOpenBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPaycodeType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.paycode.BatchEntity;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeEntity;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeSQLit;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeStatus;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeStatusWhere;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.utlis.NetUtils;
import com.fenretix.sdk.wepay.utlis.UUIDUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.staruct.Triple;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Presenter behind OwnPaycodeApi; most decisions combine the network state, the stored auth flag
 * and the cached batch/paycode rows read through getPaycodeTuple.
 */
public class OwnPaycodePresenter extends AbstractWbxMixinDelegatePresenter<OwnPaycodeApi> implements OwnPaycodePresenterApi {

    /**
     * Per-wallet key for the "paycode opened" flag, built on first use from the wallet id in
     * wbxBundle at that moment.
     */
    private final Lazy<String> mSpPaycodeAuthKeyLazy = new Lazy<>(() -> String.format("PAYCODE_AUTH_%s", wbxBundle.getEvoke().getWallet().getWalletId()));
    /**
     * Holds the length in milliseconds of the free-password window; unlike the two lazy keys it is
     * not scoped to a wallet id.
     */
    private final static String SP_KEY_TOTAL_TIME = "SP_KEY_TOTAL_TIME";

    /**
     * Per-wallet key for the timestamp, in milliseconds, of the last free-password authorization.
     */
    private final Lazy<String> mSpAuthFreePwdKeyLazy = new Lazy<>(() -> String.format("PAYCODE_FREEPWD_AUTH_%s",
            wbxBundle.getEvoke().getWallet().getWalletId()));

    /**
     * Store handle tied to the wallet id; every table read and write in this presenter goes
     * through it.
     */
    private final Lazy<PaycodeSQLit> mSqliteLazy = new Lazy<>(() -> PaycodeSQLit.getInstance(wbxBundle.getEvoke().getWallet().getWalletId()));
    private final Lazy<SharedPreferences> mSpLazy = new Lazy<>(() -> getContext().getSharedPreferences("WBX_CONFIG", Context.MODE_PRIVATE));
    /**
     * Main-thread handler used to return from background work; onDestroy removes its pending
     * callbacks.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));


    /**
     * 包含三个数据： Batch 表  PaycodeEntity 表 和 isDelete状态
     */
    private Triple<BatchEntity, PaycodeEntity, Boolean> getPaycodeTuple() {
        // Uses a threshold of 5, so the third value is true only when more than 5 matching
        // paycodes exist.
        return getPaycodeTuple(5);
    }

    /**
     * 包含三个数据： Batch 表  PaycodeEntity 表 和 isDelete状态
     *
     * @param threshold 超出阈值即删除
     */
    private Triple<BatchEntity, PaycodeEntity, Boolean> getPaycodeTuple(int threshold) {
        // Uses the first batch from batchTableFetchList, or null when the list is empty. batchId
        // then becomes "", and the count and display lookups run against that empty id.
        final PaycodeSQLit sqlite = mSqliteLazy.getValue();
        final BatchEntity batchEntity =
                ListX.first(ObjectX.get(sqlite.batchTableFetchList(0, false, false), new ArrayList<>()));
        final String batchId = batchEntity != null ? batchEntity.getBatchId() : "";

        final boolean has5MinBatch =
                ObjectX.get(sqlite.batchTableHas5MinLastExpireTime(), false);
        //是否删除 如果有过期并且没有5分钟则删除
        final Integer counter = ObjectX.get(sqlite.paycodeCountByBatchIdWithStatus(batchId,
                new PaycodeStatusWhere(PaycodeStatus.INVALID, true),
                new PaycodeStatusWhere(PaycodeStatus.USAGE, true), true), 0);
        final PaycodeEntity paycodeEntity =
                ObjectX.get(sqlite.paycodeDisplayByBatchId(batchId), null);

        // The count covers the batch's paycodes matching the INVALID and USAGE status filters.
        // Example with threshold 5: 6 matching codes and has5MinBatch false gives true; 5 codes,
        // or any count while has5MinBatch is true, gives false.
        final boolean isDelete = counter > threshold && !has5MinBatch;
        return new Triple<>(batchEntity, paycodeEntity, isDelete);
    }


    /**
     * Turns loading on and off again in both callbacks. Only a "SUCCESS" status (case-insensitive)
     * counts as closed; any other status shows its code and cause.
     */
    private void postPaycodeCloseApi() {
        handlerLoading(true);
        getWePayApi().paycodeClose(bean -> {
            handlerLoading(false);
            if ("SUCCESS".equalsIgnoreCase(bean.getStatus())) {
                AndroidX.showToast(getContext(), "已关闭付款码");
                // Clears both tables and the auth flag before generating again, so the next
                // generate call finds no batch and sends an empty paycode.
                deleteTableWithRefreshOwnPaycode(this::postPaycodeGenerate);
            } else {
                AndroidX.showToast(getContext(), String.format("关闭失败:%s:%s", bean.getCode(), bean.getCause()));
            }
        }, failure -> {
            // A transport failure logs a tracking point with the cause and shows that cause as a
            // toast.
            handlerLoading(false);
            //method to log user behaviour data
            UserBehaviorTrackService.point(
                    wbxBundle.getEvokeCode().name(),
                    "关闭付款码失败",
                    null,
                    null,
                    MapX.toMap(new Pair<>("cause", failure.getCause())));
            AndroidX.showToast(getContext(), failure.getCause());
        });
    }

    @Override
    public void addMarkFreePasswordAuthOpenTimestamp(boolean isNoPwdTime) {
        // The window is 30 days (30*24*60*60*1000 = 2,592,000,000 ms) when isNoPwdTime is true,
        // else 0. With 0, the next checkAuthFreePassword finds the window already elapsed.
        mSpLazy.getValue().edit().putLong(SP_KEY_TOTAL_TIME, isNoPwdTime ? 30 * 24 * 60 * 60 * 1000L : 0)
                .putLong(mSpAuthFreePwdKeyLazy.getValue(),
                        Calendar.getInstance().getTime().getTime())
                .apply();
    }

    @Override
    public void checkAuthFreePassword() {
        //判断当前免输密码是否过期
        final WalletSafetyBean paymentSafeBean =
                wbxBundle.getEvoke().getPlusBO().getWalletSafe();
        // Defaults to 0 when never stored, so current minus lastTime is larger than any stored
        // window and the first check always passes the time test.
        final long lastTime = mSpLazy.getValue().getLong(mSpAuthFreePwdKeyLazy.getValue(), 0);
        final long current = Calendar.getInstance().getTime().getTime();
        long totalTime = mSpLazy.getValue().getLong(SP_KEY_TOTAL_TIME, 0);
        // The dialog shows only when free password is enabled, its switch is off, and the window
        // has elapsed. Example: a 30-day window authorized 10 days ago gives 10 < 30 days, so no
        // dialog.
        if (paymentSafeBean.enableFreePassword()
                && !paymentSafeBean.switchFreePassword()
                && (current - lastTime) >= totalTime) {
            mViewAPI.onShowFreePasswordAuthDialog();
        }
    }


    @Override
    public void deleteTableWithRefreshOwnPaycode(Blocker blocker) {
        // Clearing runs on the background task loader, and the auth flag resets with it. The
        // blocker is handed to the UI handler only after both tables are cleared.
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            ObjectX.get(mSqliteLazy.getValue().batchClearRecord(), null);
            ObjectX.get(mSqliteLazy.getValue().paycodeClearRecord(), null);
            setPaycodeAuth(false);
            AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), blocker);
        });
    }


    @Override
    public Long getPaycodeCountByNonUsageWithNonInvalid() {
        // Returns 0 when the query gives null.
        return ObjectX.get(mSqliteLazy.getValue().paycodeCountByNonUsageWithNonInvalid(), 0L);
    }

    @Override
    public OwnPaycodeApi getViewAPI() {
        return (OwnPaycodeApi) super.getViewAPI();
    }

    @Override
    public boolean isAuthPaycode() {
        return mSpLazy.getValue().getBoolean(mSpPaycodeAuthKeyLazy.getValue(), false);
    }


    @Override
    public void launchAppPayBusiness(String token) {
        // Copies the current evoke with the token merged in and starts the APP_PAY business
        // through the hide API.
        EvokeBO appPayEvoke =
                wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("token", token)));
        ServiceManager.getHideApi().evoke(EvokeCode.APP_PAY, appPayEvoke);
    }

    @Override
    public void launchCheckPasswordBusiness() {
        // Marks the copied evoke CHECK_OPENING. postAvailableNetworkWithDisplayLayout opens the
        // paycode when wbxBundle's evoke carries this value.
        EvokeBO evoke =
                wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("checkPaycodeType",
                        CheckPaycodeType.CHECK_OPENING)));
        wbxController.pushBusiness(EvokeCode.CHECK_PASSWORD, evoke).nextBusiness();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On network change, threshold 0 makes the third value true once any matching code exists
        // and no 5-minute batch is found. In that case the current fragment stays; otherwise the
        // refresh fragment replaces it.
        mViewAPI.getNetworkChangeCompatDelegate().setNetworkChange(() -> {
            Triple<BatchEntity, PaycodeEntity, Boolean> result = getPaycodeTuple(0);
            //网络回归 并且没有超过5分钟的就维持现在的界面 否则跳转到刷新界面
            if (!result.getThird()) {
                mViewAPI.replaceFragment(new OwnPaycodeRefreshFragment());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler's callbacks are removed before it is disposed, so queued fragment swaps do
        // not run after destroy.
        mSpPaycodeAuthKeyLazy.dispose();
        mSpLazy.dispose();
        mSqliteLazy.dispose();
        mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        mUIHandlerLazy.dispose();
    }

    @Override
    public void postAvailableNetworkWithDisplayLayout() {
        // Does nothing offline. Online, CHECK_OPENING opens the paycode with the password from the
        // current payment BO; any other type goes straight to generation.
        if (NetUtils.isNetworkAvailable(getApplicationContext())) {
            final EvokeBO evoke = wbxBundle.getEvoke();
            if (evoke.getCheckPaycodeType() == CheckPaycodeType.CHECK_OPENING) {
                //检查密码成功后开通付款码
                final String password = evoke.getPlusBO().getCurrentPaymentBO().getPassword();
                PaycodeOpenBO paycodeOpen = new PaycodeOpenBO(password);
                getWePayApi().paycodeOpen(paycodeOpen, paycodeResult -> {
                    // The evoke type becomes ENABLE or DISABLE to match the server switch, and
                    // generation runs only for ENABLE. The stored auth flag is then set from the
                    // same switch in both cases.
                    if (paycodeResult.isPayCodeSwitch()) {
                        wbxBundle.updateEvoke(
                                wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("checkPaycodeType",
                                        CheckPaycodeType.ENABLE))));
                        //开通后
                        postPaycodeGenerate();
                    } else {
                        wbxBundle.updateEvoke(
                                wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("checkPaycodeType",
                                        CheckPaycodeType.DISABLE))));
                    }
                    setPaycodeAuth(paycodeResult.isPayCodeSwitch());
                }, failure -> {
                    //method to log user behaviour data
                    UserBehaviorTrackService.point(
                            wbxBundle.getEvokeCode().name(),
                            "开通付款码失败",
                            null,
                            null,
                            MapX.toMap(new Pair<>("cause", failure.getCause())));
                    // On failure the loading state is cleared and the cause is tracked and shown.
                    handlerLoading(false);
                    AndroidX.showToast(getContext(), failure.getCause());
                });
            } else {
                postPaycodeGenerate();
            }
        }
    }

    @Override
    public void postDisplayLayout() {
        //先获取界面用来显示
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            if (isAuthPaycode()) {
                //如果已经开通 查询可用付款码数量(最多等待1秒)后再跳转
                WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                    final Long counter =
                            ObjectX.get(mSqliteLazy.getValue().paycodeCountByNonUsageWithNonInvalid(),
                                    0L, 1, TimeUnit.SECONDS);
                    // The result is posted to the UI handler and then run through runOnUiThread
                    // with the same handler before fragments are swapped.
                    mUIHandlerLazy.getValue().post(() -> AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), () -> {
                        if (counter > 0) {
                            mViewAPI.replaceFragment(new OwnPaycodeDisplayFragment());
                        } else {
                            mViewAPI.replaceFragment(new OwnPaycodeRefreshFragment());
                        }
                    }));
                });
            } else {
                //没开通界面
                mViewAPI.replaceFragment(new OwnPaycodeAuthFragment());
            }
        }
        // Always called; offline it returns at once because its own network check fails.
        postAvailableNetworkWithDisplayLayout();
    }

    @Override
    public void postPaycodeGenerate() {
        // Shows the loading state.
        postPaycodeGenerate(false);
    }

    @Override
    public void postPaycodeGenerate(boolean ignoreLoading) {
        // Offline it returns without touching the loading state or the fragment.
        if(!NetUtils.isNetworkAvailable(getContext())){
            return;
        }
        if (!ignoreLoading) {
            handlerLoading(true);
        }
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            // Reads the tuple on the background handler; batchId is "" when there is no batch or
            // its id is null.
            Triple<BatchEntity, PaycodeEntity, Boolean> result = getPaycodeTuple();
            final String batchId =
                    result.getFirst() != null ? StringX.orEmpty(result.getFirst().getBatchId()) : "";
            // A true third value shows the cached display fragment without any network call.
            if (result.getThird()) {
                //跳转到展示界面
                handlerLoading(false);
                mViewAPI.postMoreButtonVisible(true);
                mViewAPI.replaceFragment(new OwnPaycodeDisplayFragment());
            } else {
                final PaycodeEntity entity = result.getSecond();
                // Sends the batch's currently displayed paycode, or "" when there is none.
                final PaycodeGenerateBO generateBO = new PaycodeGenerateBO(entity != null ? StringX.orEmpty(entity.getPaycode()) : "");
                getWePayApi().paycodeGenerate(generateBO, paycodeResult -> {
                    // The stored auth flag follows the server's switch on every generate response,
                    // including failed statuses.
                    setPaycodeAuth(paycodeResult.isPayCodeSwitch());
                    //处理数据并获取界面
                    if ("SUCCESS".equalsIgnoreCase(paycodeResult.getStatus()) && paycodeResult.isPayCodeSwitch()) {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "生成付款码内容成功");
                        mViewAPI.postMoreButtonVisible(true);
                        // All batch and paycode writes after a successful response run on the
                        // background handler.
                        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                            final PaycodeSQLit sqlite = mSqliteLazy.getValue();
                            if (sqlite == null) {
                                return;
                            }
                            //清理旧批次的失效数据
                            if (!TextUtils.isEmpty(batchId) || ignoreLoading) {
                                final boolean noDisplay =
                                        ObjectX.get(sqlite.paycodeCountByDisplay(), 0L) == 0L;
                                if (noDisplay || !ignoreLoading) {
                                    ObjectX.get(sqlite.batchDeleteInvalid(batchId), 0);
                                }
                                ObjectX.get(sqlite.paycodeDeleteInvalid(!noDisplay && ignoreLoading,
                                        new String[]{batchId}), 0);
                            }
                            //保存新批次
                            final String newBatchId = UUIDUtils.getUUID16(getContext());
                            // Records the device number, merchant id, the number of codes
                            // returned, and the server's expire and create times.
                            ObjectX.get(sqlite.batchInsert(new BatchEntity(
                                    CommonUtils.getKeyStorage().getDeviceNumber(),
                                    wbxBundle.getEvoke().getWallet().getMerchantId(),
                                    newBatchId,
                                    paycodeResult.getPayCodes().size(),
                                    paycodeResult.getExpireTime(),
                                    paycodeResult.getCreateTime(),
                                    null,
                                    null), null), 0L);
                            //只保留最近两个有效批次
                            final List<BatchEntity> batches =
                                    ObjectX.get(sqlite.batchListByNonInvalid(0, false, false), new ArrayList<>());
                            // Keeps the first two entries returned by batchListByNonInvalid.
                            // Example: 4 entries means the batch ids at positions 2 and 3 are
                            // passed to both delete calls.
                            if (batches.size() > 2) {
                                final String[] oldBatchIds = ListX.map(ListX.subList(batches, 2, batches.size()),
                                        BatchEntity::getBatchId).toArray(new String[0]);
                                ObjectX.get(sqlite.batchDeleteInvalid(oldBatchIds), 0);
                                ObjectX.get(sqlite.paycodeDeleteInvalid(oldBatchIds), 0);
                            }
                            // Each code is stored with id -1L under the new batch id. After
                            // insertion, getPaycodeTuple(0) chooses display when its third value
                            // is true, otherwise refresh.
                            ObjectX.get(sqlite.paycodeInsert(ListX.map(paycodeResult.getPayCodes(),
                                    paycode -> new PaycodeEntity(
                                            -1L,
                                            CommonUtils.getKeyStorage().getDeviceNumber(),
                                            wbxBundle.getEvoke().getWallet().getMerchantId(),
                                            newBatchId,
                                            wbxBundle.getEvoke().getWallet().getWalletId(),
                                            paycode.getCodeData(),
                                            paycodeResult.getEachShowTime(),
                                            paycode.getExpireTime(),
                                            paycodeResult.getCreateTime(),
                                            null,
                                            null)),
                                    inserted -> {
                                        if (!getPaycodeTuple(0).getThird()) {
                                            mViewAPI.replaceFragment(new OwnPaycodeRefreshFragment());
                                        } else {
                                            mViewAPI.replaceFragment(new OwnPaycodeDisplayFragment());
                                        }
                                    }), null);
                            // Loading is cleared once the insert has been issued; the fragment
                            // choice happens in the insert callback.
                            handlerLoading(false);
                        });
                    } else {
                        // SUCCESS with the switch off and error code EJ0000020 both show the auth
                        // fragment, and only the first also hides the more button. Any other
                        // status shows its code and cause, then the refresh fragment.
                        if ("SUCCESS".equalsIgnoreCase(paycodeResult.getStatus())
                                && !paycodeResult.isPayCodeSwitch()) {
                            //没开通
                            mViewAPI.postMoreButtonVisible(false);
                            mViewAPI.replaceFragment(new OwnPaycodeAuthFragment());
                        } else if (ErrorCode.EJ0000020.name().equalsIgnoreCase(paycodeResult.getCode())) {
                            mViewAPI.replaceFragment(new OwnPaycodeAuthFragment());
                        } else {
                            AndroidX.showToast(getContext(), String.format("%s %s", paycodeResult.getCode(), paycodeResult.getCause()));
                            mViewAPI.replaceFragment(new OwnPaycodeRefreshFragment());
                        }
                        // Clears the loading state for every non-success branch.
                        handlerLoading(false);
                    }
                }, failure -> {
                    //method to log user behaviour data
                    UserBehaviorTrackService.point(
                            wbxBundle.getEvokeCode().name(),
                            "生成付款码内容失败",
                            null,
                            null,
                            MapX.toMap(new Pair<>("cause", failure.getCause())));
                    // On a transport failure the cause is tracked, the refresh fragment is shown,
                    // and the cause is shown as a toast.
                    handlerLoading(false);
                    mViewAPI.replaceFragment(new OwnPaycodeRefreshFragment());
                    AndroidX.showToast(getContext(), failure.getCause());
                });
            }
        });
    }

    @Override
    public void setPaycodeAuth(boolean auth) {
        // Per-wallet flag written with apply(), so the write to disk happens asynchronously.
        mSpLazy.getValue().edit().putBoolean(mSpPaycodeAuthKeyLazy.getValue(), auth).apply();
    }

    @Override
    public void showPaycodeCloseAlertDialog() {
        // The dialog is shown before setContentView and gets a plain ColorDrawable background so
        // the custom layout replaces the default dialog frame.
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.setContentView(R.layout.wbx_sdk_dialog_ios_theme);
        ((TextView) dialog.findViewById(R.id.iosTipTv)).setText("确认暂停使用付款功能?");
        // The iosNegativeBtn view dismisses the dialog and runs the close API.
        ViewX.setOnClickRestrictedListener(v -> {
            dialog.dismiss();
            postPaycodeCloseApi();
        }, dialog.findViewById(R.id.iosNegativeBtn));
        // The iosPositiveBtn view only dismisses the dialog.
        ViewX.setOnClickRestrictedListener(v -> {
            dialog.dismiss();
        }, dialog.findViewById(R.id.iosPositiveBtn));
    }

}
