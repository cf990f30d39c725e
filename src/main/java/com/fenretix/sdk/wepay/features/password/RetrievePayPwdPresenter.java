/*
 * Presenter half of the ID-number step. The activity's watcher stores a space-free ID number here,
 * and onHttpAuthID sends it for single-ID authentication. The business controller advances only
 * when the server accepts the number.
 */
package com.fenretix.sdk.wepay.features.password;

import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AuthenticationIdNumBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;

/**
 * 找回支付密码：身份认证
 */
public class RetrievePayPwdPresenter extends AbstractWbxMixinDelegatePresenter<AbstractWbxMixinDelegateViewApi> implements RetrievePayPwdPresenterApi {

    /**
     * 证件号码
     */
    private String mIdentificationNumber;

    @Override
    public void onHttpAuthID() {
        // The field is null until the first edit, and TextUtils.isEmpty treats null and "" alike,
        // so both show a toast and send no request.
        if (TextUtils.isEmpty(mIdentificationNumber)) {
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_hint_input_id_card));
            return;
        }
        // The success callback turns loading off first, whatever the result.
        handlerLoading(true);
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起身份证认证请求");
        getWePayApi().authSingleIdCardNo(new AuthenticationIdNumBO(mIdentificationNumber),
                authenticationIdNumBean -> {
                    handlerLoading(false);
                    // 单身份证认证成功
                    if (MerchantStatus.SUCCESS == authenticationIdNumBean.getAuthStatus() && MerchantStatus.SUCCESS == authenticationIdNumBean.getStatus()) {
                        // Reached only when authStatus and status are both SUCCESS. Any other
                        // combination tracks both values and shows the cause in a one-button
                        // dialog.
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "身份证认证请求成功");
                        // 进入下一业务
                        wbxController.nextBusiness();
                    } else {
                        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "单身份证认证请求失败", MapX.toMap(new Pair<>("status", authenticationIdNumBean.getStatus()), new Pair<>("authStatus", authenticationIdNumBean.getAuthStatus())),null, MapX.toMap("cause", authenticationIdNumBean.getCause()));
                        // 失败弹窗
                        postShowAlertDialog(authenticationIdNumBean.getCause(),"",getContext().getString(R.string.wbx_sdk_sure));
                    }
                },
                failure -> {
                    UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "身份证认证请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
                    handleFailure(failure);
                });
    }

    @Override
    public void setIdentificationNumber(Editable s) {
        // The Editable is converted to a String, and every ASCII space is removed by the "[ ]"
        // pattern. For example, "1234 5678 90" is stored as "1234567890"; tabs and other
        // whitespace are kept.
        mIdentificationNumber = ObjectX.<Editable, String, String>safeConvert(s, Object::toString, s1 -> s1.replaceAll("[ ]",""));
    }
}
