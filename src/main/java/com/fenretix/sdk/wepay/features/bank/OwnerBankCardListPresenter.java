/*
 * Lists the user's bound bank cards and starts the password check that unbinds a chosen card.
 * onCreate must run first: it builds the image loader and the adapter, and getAdapter hands that
 * adapter to the view. Tapping a card opens a confirmation dialog. Confirming copies the current
 * evoke object with the unbind password type and the card id, then queues a CHECK_PASSWORD
 * business. onHttpFetchAllCardList fills the adapter from the server and switches the placeholder
 * view. onDestroy cancels image loading.
 */
package com.fenretix.sdk.wepay.features.bank;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;

public class OwnerBankCardListPresenter extends AbstractWbxMixinDelegatePresenter<OwnerBankCardListApi> implements OwnerBankCardListPresenterApi {

    private WbxImageLoader mWbxImageLoader;
    private OwnerBankCardListAdapter mAdapter;

    /**
     * Returns null until onCreate has run, because the adapter is only created there.
     */
    @Override
    public RecyclerView.Adapter<?> getAdapter() {
        return mAdapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same loader instance is handed to the adapter and is cancelled in onDestroy.
        mWbxImageLoader = new WbxImageLoader(getContext());

        mAdapter = new OwnerBankCardListAdapter(mWbxImageLoader);
        // A tap never deletes a card directly; it only opens a dialog titled with the delete-card
        // text, with cancel and confirm buttons.
        mAdapter.setItemClickListener(bean -> {
            postShowAlertDialog(getContext().getString(
                    R.string.wbx_sdk_delete_card),
                    getContext().getString(R.string.wbx_sdk_cancel),
                    getContext().getString(R.string.wbx_sdk_confirm)
                    , which ->
                    which
                            .setOnConfirmClickListener(s -> {
                                        // A card with a null or empty id makes confirm do nothing:
                                        // no loading indicator and no password step.
                                        if (!TextUtils.isEmpty(bean.getId())) {
                                            handlerLoading(true);
                                            EvokeBO evokeBO = wbxBundle.getEvoke();

                                            // Each copy takes a map of field name to new value,
                                            // applied level by level. For a card with id "123",
                                            // the result has checkPwdType UNBIND_BANK_CARD and
                                            // plusBO.currentPaymentBO.bindCardId "123". All other
                                            // fields come from the bundle's current evoke.
                                            evokeBO = evokeBO
                                                    .copy(MapX.toMap(new Pair<String, Object>("checkPwdType", CheckPasswordType.UNBIND_BANK_CARD),
                                                            new Pair<String, Object>("plusBO",
                                                            evokeBO.getPlusBO()
                                                                    .copy(MapX.toMap(new Pair<>("currentPaymentBO", evokeBO.getPlusBO().getCurrentPaymentBO()
                                                                            .copy(MapX.toMap(new Pair<>("bindCardId", bean.getId()))))))))
                                                    );

                                            // The password check is pushed with the modified
                                            // evoke, and nextBusiness then starts it straight
                                            // away.
                                            wbxController.pushBusiness(EvokeCode.CHECK_PASSWORD, evokeBO
                                            ).nextBusiness();
                                        }
                                    }
                            )
            );
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ObjectX.safeRun(mWbxImageLoader, WbxImageLoader::cancel);
    }

    @Override
    public void onHttpFetchAllCardList() {
        // Loading is turned on before the request and turned off in the success callback.
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起获取银行卡列表请求");
        getWePayApi().getAllBankCards(EncryptionBO.enable(), bindListBean -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "获取银行卡列表请求成功", MapX.toMap(new Pair<>("dataSize", bindListBean.getBindCards().size())));
            handlerLoading(false);
            // An empty list leaves whatever the adapter already holds and passes true to the
            // placeholder. A non-empty list replaces the adapter data and passes false.
            boolean isEmpty = bindListBean.getBindCards().isEmpty();
            if (!isEmpty) {
                mAdapter.setData(bindListBean.getBindCards());
            }
            mViewAPI.onShowPlaceholderView(isEmpty);
        }, failure -> {
            // On failure the cause is recorded, and the failure goes to handleFailure without
            // touching the adapter or the placeholder.
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "获取银行卡列表请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            this.handleFailure(failure);
        });
    }
}
