/*
 * Presenter behind the certificate page, holding the list's paging state, which the activity
 * reads. onHttpQueryCertList sends the current page request and stores the response's total before
 * handing the result to the activity's consumer. On two specific error codes it tells the view the
 * certificate is invalid. onHttpAuthSms requests the certificate SMS and, on success, writes the
 * returned user details and kaptcha id into the shared evoke object before advancing the flow.
 * Each request, success and failure is recorded with UserBehaviorTrackService.
 */
package com.fenretix.sdk.wepay.features.cert;

import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.PageRequestBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.UserBO;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.function.Consumer;

public class InstallCertPresenter extends AbstractWbxMixinDelegatePresenter<InstallCertApi> implements InstallCertPresenterApi {

    /**
     * A single page request is reused and changed in place by increasePageIndex, so every later
     * query sends the advanced index.
     */
    private final PageRequestBO pageRequest = new PageRequestBO(20, 1);
    /**
     * Stays -1 until the first successful list response; the activity treats -1 as unknown and
     * still allows a request.
     */
    private int totalCount = -1;

    @Override
    public PageRequestBO getPageRequest() {
        return pageRequest;
    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void increasePageIndex() {
        pageRequest.setPageIndex(1 + pageRequest.getPageIndex());
    }

    @Override
    public void onHttpAuthSms() {
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起证书下发短信请求");
        getWePayApi().authSms(EncryptionBO.disable(), authSmsResultBean -> {
            // Loading is hidden on every response, whatever its status.
            handlerLoading(false);
            if (MerchantStatus.SUCCESS == authSmsResultBean.getStatus()) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "证书下发短信请求成功");
                // The copies are built from the inside out: a user copy with the response's id
                // card, name and mobile descriptions, then a plus copy holding that user, then an
                // evoke copy holding the plus copy and the kaptcha id. The stored evoke therefore
                // carries all of the changes.
                UserBO userBO = wbxBundle.getEvoke().getPlusBO().getUserBO()
                        .copy(MapX.toMap(new Pair<>("idCardNoDesc", authSmsResultBean.getIdCardNoDesc()),
                                new Pair<>("realName", authSmsResultBean.getNameDesc()),
                                new Pair<>("mobileDesc", authSmsResultBean.getMobileDesc())));
                EvokePlusBO evokePlusBO = wbxBundle.getEvoke().getPlusBO().copy(MapX.toMap(new Pair<>("userBO", userBO)));
                EvokeBO evokeBO = wbxBundle.getEvoke().copy(MapX.toMap(new Pair<>("plusBO", evokePlusBO),
                        new Pair<>("kaptchaId", authSmsResultBean.getKaptchaId())));
                wbxBundle.updateEvoke(evokeBO);
                wbxController.nextBusiness();
            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "证书下发短信请求失败", null, null,
                        MapX.toMap(new Pair<>("cause", authSmsResultBean.getCause())));
                // Any status other than SUCCESS shows the response's cause in an alert and stays
                // on the page.
                postShowAlertDialog(authSmsResultBean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
            }
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "证书下发短信请求失败", null, null,
                    MapX.toMap(new Pair<>("cause", failure.getCause())));
            handleFailure(failure);
        });
    }

    @Override
    public void onHttpQueryCertList(Consumer<CertListResultBean> consumer) {
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起查询证书列表请求");
        getWePayApi().queryCertList(pageRequest, certListResultBean -> {
            // The total is stored before the consumer runs because the activity's callback
            // compares itemCount with getTotalCount.
            totalCount = certListResultBean.getTotalCount();
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起查询证书列表成功");
            consumer.accept(certListResultBean);
            handlerLoading(false);
        }, failure -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "发起查询证书列表失败", null, null,
                    MapX.toMap(new Pair<>("cause", failure.getCause())));
            handleFailure(failure);
            // After the generic failure handling, error codes EJ0000998 and EM0000998 switch the
            // view to the install state through postCertInvalid.
            if (failure instanceof Failure.WbxResultError) {
                ErrorCode errorCode = ((Failure.WbxResultError) failure).getErrorEnum();
                if (errorCode == ErrorCode.EJ0000998 || errorCode == ErrorCode.EM0000998) {
                    mViewAPI.postCertInvalid();
                }
            }
        });
    }
}
