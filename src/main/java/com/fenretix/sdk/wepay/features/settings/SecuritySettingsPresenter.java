/*
 * Turns off face-scan payment and password-free payment and queries the person-authentication
 * status, tracking each step with UserBehaviorTrackService and pushing the results to the view
 * through mViewAPI. Each close request first shows loading. A SUCCESS status then sets the view's
 * switch off. Any other status, or a Failure callback, tracks the cause and calls the view's
 * rollback hook for that switch. The status query caches the face-auth flag in a field that
 * isEnableFaceAuth reads, so that getter returns false until a query succeeds.
 */
package com.fenretix.sdk.wepay.features.settings;

import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.domain.bean.FaceSwitchResultInfoBean;
import com.fenretix.sdk.wepay.domain.bean.FreePasswordResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.PersonAuthBean;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.extentions.MapX;

public class SecuritySettingsPresenter extends AbstractWbxMixinDelegatePresenter<SecuritySettingsApi>
        implements SecuritySettingsPresenterApi {

    /**
     * Starts false and changes only in the success callback of onHttpQueryPersonAuthStatus; a
     * failed query keeps the last known value.
     */
    private boolean mEnableFaceAuthState = false;

    @Override
    public boolean isEnableFaceAuth() {
        return mEnableFaceAuthState;
    }

    @Override
    public void onHttpCloseScanFacePay() {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起刷脸开关-关闭请求");
        this.handlerLoading(true);
        // The first lambda handles a parsed response and the second a Failure;
        // EncryptionBO.enable() is the request argument.
        this.getWePayApi().faceScanConfigClose(EncryptionBO.enable(), (FaceSwitchResultInfoBean entity) -> {
            // Loading is cleared before the branch, so it is hidden for both the SUCCESS and
            // non-SUCCESS responses.
            this.handlerLoading(false);
            if (entity.getStatus() == MerchantStatus.SUCCESS) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "刷脸开关-关闭请求成功");
                mViewAPI.setScanFacePayState(false);
            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "刷脸开关-关闭请求失败", null, null, MapX.toMap(new Pair<>("cause", entity.getCause())));
                // A response whose status is anything but SUCCESS counts as failed: the entity's
                // cause is tracked and the view is told to undo its switch.
                mViewAPI.onRollbackScanFacePayState();
            }
        }, (Failure failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "刷脸开关-关闭请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            mViewAPI.onRollbackScanFacePayState();
            // Tracking and the view rollback run first, then the base class's shared failure
            // handling receives the Failure.
            this.handleFailure(failure);
        });
    }

    @Override
    public void onHttpPaycodeFreePasswordPayClose() {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起免密开关-关闭请求");
        this.handlerLoading(true);
        // Follows the same steps as onHttpCloseScanFacePay, but for the password-free switch and
        // its result bean.
        this.getWePayApi().paycodeFreePasswordPayClose(EncryptionBO.enable(), (FreePasswordResultBean entity) -> {
            this.handlerLoading(false);
            if (entity.getStatus() == MerchantStatus.SUCCESS) {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "免密开关-关闭请求成功");
                mViewAPI.setFreePasswordState(false);
            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "免密开关-关闭请求失败", null, null, MapX.toMap(new Pair<>("cause", entity.getCause())));
                mViewAPI.onRollbackFreePasswordState();
            }
        }, (Failure failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "免密开关-关闭请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            mViewAPI.onRollbackFreePasswordState();
            this.handleFailure(failure);
        });
    }

    @Override
    public void onHttpQueryPersonAuthStatus() {
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起人像认证状态查询请求");
        // Unlike the two close requests, this query does not toggle the loading indicator.
        this.getWePayApi().queryPersonAuthStatus((PersonAuthBean entity) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "人像认证状态查询请求成功");
            mViewAPI.setPersonAuthStatus(entity.getPersonAuthStatus().getLabel(), entity.isEnableFaceAuth());
            // The flag passed to the view is also cached, so isEnableFaceAuth can answer later
            // without another request.
            mEnableFaceAuthState = entity.isEnableFaceAuth();
            mViewAPI.onShowPersonAuthLayout(true);
        }, (Failure failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "人像认证状态查询请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            // On failure the person-auth layout is hidden, mEnableFaceAuthState keeps its previous
            // value, and handleFailure is not called.
            mViewAPI.onShowPersonAuthLayout(false);
        });
    }
}
