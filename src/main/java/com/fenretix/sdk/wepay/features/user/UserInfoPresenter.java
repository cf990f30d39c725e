/*
 * Fetches the user's real-name info for the UserInfoApi view, tracking each step. It also
 * remembers whether a fetch has succeeded, so the activity can skip repeat requests on resume.
 */
package com.fenretix.sdk.wepay.features.user;

import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.UserInfoResultBean;
import com.fenretix.sdk.wepay.domain.bo.UserInfoBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.extentions.MapX;

public class UserInfoPresenter extends AbstractWbxMixinDelegatePresenter<UserInfoApi>
        implements UserInfoPresenterApi {

    /**
     * Set to true only after a SUCCESS response and never reset, so one success stops the
     * resume-time fetch for as long as this presenter lives.
     */
    private boolean fetchUserInfo;

    @Override
    public boolean isAlreadyFetchUserInfo() {
        return fetchUserInfo;
    }

    @Override
    public void onHttpFetchUserInfo() {
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起用户信息请求");
        // Each request carries a freshly generated unique id from CommonUtils.
        getWePayApi().realNameInfo(new UserInfoBO(CommonUtils.generateUniqueId()), (UserInfoResultBean entity) -> {
            // status and idCardPicStatus are tracked before the status check, so they are logged
            // for both outcomes.
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "用户信息请求成功", MapX.toMap(new Pair<>("status", entity.getStatus()), new Pair<>("idCardPicStatus", entity.getIdCardPicStatus())));
            handlerLoading(false);
            if (entity.getStatus() == MerchantStatus.SUCCESS) {
                fetchUserInfo = true;
                mViewAPI.onRefreshUserInfo(entity);
            } else {
                UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "用户信息请求失败");
                // A non-SUCCESS status shows an alert with an empty message and a confirm button;
                // the view is not refreshed and the flag stays false.
                postShowAlertDialog("用户信息请求失败", "", getContext().getString(R.string.wbx_sdk_sure));
            }
        }, (Failure failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "用户信息请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            // Only tracking and the shared failure handling run here; the flag stays false, so the
            // next onResume requests again.
            this.handleFailure(failure);
        });
    }

}
