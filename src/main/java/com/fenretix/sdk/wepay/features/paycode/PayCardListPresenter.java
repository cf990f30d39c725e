/*
 * Loads the bound payment cards for the card list view: from the server when online, and from a
 * local cache keyed by wallet id when not. Online results refresh the cache by clearing it and
 * inserting the new list. Both paths hand the cards to the view through onInjectAdapterData.
 * Disposing the lazy cache in onDestroy also serves as the marker the network callback checks
 * before doing anything else.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.net.NetworkInfo;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodePayListResultBean;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeSQLit;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.property.Lazy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PayCardListPresenter extends
        AbstractWbxMixinDelegatePresenter<PayCardListApi> implements
        PayCardListPresenterApi {

    private final Lazy<PaycodeSQLit> mSqliteLazy
            = new Lazy<>(() -> PaycodeSQLit.getInstance(CommonUtils.getKeyStorage().getWallet().getWalletId()));

    @Override
    public void httpRequestPaycodeQueryPaymentModelList() {
        handlerLoading(true);
        NetworkInfo activeNetworkInfo = WbxNetworkImpl.getInstance().getConnectivityManager().getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            // Offline: fall back to the locally cached cards
            Future<List<CardBean>> future = mSqliteLazy.getValue().getCardList();
            WbxContext.getInstance().getEhkTaskLoaderHandler()
                    .post(() -> {
                        // Waits at most 200 ms for the cached list, with an empty list as
                        // fallback, so the view still gets data, possibly none, and the loading
                        // tip is hidden.
                        List<CardBean> cards = ObjectX.get(future, Collections.emptyList(), 200, TimeUnit.MILLISECONDS);
                        ((Activity) getContext()).runOnUiThread(() -> {
                            mViewAPI.onInjectAdapterData(cards);
                            LoadingTip.getInstance().hide((Activity) getContext());
                        });
                    });
        } else {
            getWePayApi().paycodeQueryPaymentModelList(EncryptionBO.enable()
                    , (PaycodePayListResultBean t) -> {
                        handlerLoading(false);
                        // The callback can arrive after onDestroy; a disposed cache means
                        // onDestroy has run, so nothing more is done.
                        if (mSqliteLazy.isDispose()) {
                            return;
                        }
                        if ("SUCCESS".equals(t.getStatus())) {
                            List<CardBean> records = t.getBindCards();
                            FutureTask<Integer> f1 = mSqliteLazy.getValue().cardClearRecord();
                            FutureTask<Void> f2 = mSqliteLazy.getValue().cardInsert(records, null);
                            // The clear and insert tasks are waited on from the loader handler,
                            // 200 ms each, while the fresh records go to the view straight away
                            // without waiting for the write.
                            WbxContext.getInstance().getEhkTaskLoaderHandler()
                                    .post(() -> {
                                        ObjectX.get(f1, 0, 200, TimeUnit.MILLISECONDS);
                                        ObjectX.get(f2, null, 200, TimeUnit.MILLISECONDS);
                                    });
                            mViewAPI.onInjectAdapterData(records);
                        } else {
                            AndroidX.showToast(getContext()
                                    , t.getSimpleMsg()
                            );
                        }
                    }
                    , this::handleFailure
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSqliteLazy.dispose();
    }
}
