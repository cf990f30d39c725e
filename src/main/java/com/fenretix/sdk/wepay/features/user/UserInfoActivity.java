/*
 * Shows the user's real-name details (name, nationality, ID type, ID number, ID photo status and
 * validity) and lets a tap on the photo row start the ID-photo business. The data arrives from the
 * injected presenter through onRefreshUserInfo. onResume fetches only while the presenter reports
 * no successful fetch yet, and it attaches the click listener. onPause detaches the listener, and
 * onNewIntent always fetches again. Back navigation removes the USER_INFO business from the
 * controller and moves on to the next business.
 */
package com.fenretix.sdk.wepay.features.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.UserInfoResultBean;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.ViewX;

@ScanField
@InjectPresenter(UserInfoPresenter.class)
public class UserInfoActivity extends WbxBizBaseAppCompatActivity implements UserInfoApi, ViewX.OnClickRestrictedListener {

    public TextView mUserNameTv;
    public TextView mUserNationalityTv;
    public TextView mUserPapersTypeTv;
    public TextView mUserIdCardNameTv;
    public TextView mUserIdCardPhotoTv;
    public TextView mUserIdCardPeriodOfValidity;

    @InjectPresenterFiled
    private UserInfoPresenterApi mUserInfoPresenterApi;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_user_info;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first; then the controller drops this business and starts
        // whichever business comes next.
        getWbxController().removeBusiness(EvokeCode.USER_INFO).nextBusiness();
    }

    @Override
    public void onClickRestricted(View v) {
        // Taps are ignored while the support bar does not allow business access.
        if (!getWbxSupportBar().isAllowBizAccessing()) return;
        // Pushes the ID-photo business with this screen's evoke value and starts it at once.
        getWbxController().pushBusiness(EvokeCode.AUTH_IDCARD_PIC, getWbxBundle().getEvoke())
                .nextBusiness();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mUserNameTv = (TextView) findViewById(R.id.webox_tv_user_info_name);
        mUserNationalityTv = (TextView) findViewById(R.id.webox_tv_user_info_nationality);
        mUserPapersTypeTv = (TextView) findViewById(R.id.webox_tv_user_info_papers_type);
        mUserIdCardNameTv = (TextView) findViewById(R.id.webox_tv_user_info_id_card_name);
        mUserIdCardPhotoTv = (TextView) findViewById(R.id.webox_tv_user_info_id_card_photo);
        mUserIdCardPeriodOfValidity = (TextView) findViewById(R.id.webox_tv_user_info_id_card_period_of_validity);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_realname_certification_center);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Fetches again on every new intent, regardless of isAlreadyFetchUserInfo.
        mUserInfoPresenterApi.onHttpFetchUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused means taps do nothing until onResume attaches the listener again.
        ViewX.setOnClickRestrictedListener(null, mUserIdCardPhotoTv);
    }

    @Override
    public void onRefreshUserInfo(UserInfoResultBean bean) {
        mUserNameTv.setText(bean.getNameDesc());
        mUserNationalityTv.setText(bean.getNationality());
        mUserPapersTypeTv.setText(bean.getIdCardType());
        mUserIdCardNameTv.setText(bean.getIdCardNoDesc());

        // Default colour for the uploaded status; the same colour is later applied to the validity
        // row, so both rows always share one colour.
        int enableColor = R.color.wbx_sdk_black;
        // The status is matched against two fixed strings. The uploaded text keeps black, the
        // expired text switches to wbx_sdk_color_FF504D, and any other value, including null, is
        // replaced by an upload prompt in wbx_sdk_color_888888.
        if ("已上传".equals(bean.getIdCardPicStatus())) {
            mUserIdCardPhotoTv.setText(bean.getIdCardPicStatus());
        } else if ("已过期".equals(bean.getIdCardPicStatus())) {
            mUserIdCardPhotoTv.setText(bean.getIdCardPicStatus());
            enableColor = R.color.wbx_sdk_color_FF504D;
        } else {
            mUserIdCardPhotoTv.setText("上传身份证照片");
            enableColor = R.color.wbx_sdk_color_888888;
        }
        mUserIdCardPhotoTv.setTextColor(ContextCompat.getColor(this, enableColor));

        mUserIdCardPeriodOfValidity.setTextColor(ContextCompat.getColor(this, enableColor));
        // TextUtils.isEmpty treats both null and "" as missing, so either one shows the
        // placeholder text.
        if (TextUtils.isEmpty(bean.getIdCardValidity())) {
            mUserIdCardPeriodOfValidity.setText("待完善");
        } else {
            mUserIdCardPeriodOfValidity.setText(bean.getIdCardValidity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the request once a fetch has succeeded. A failed fetch leaves the flag false, so
        // the next resume tries again.
        if (!mUserInfoPresenterApi.isAlreadyFetchUserInfo()) {
            mUserInfoPresenterApi.onHttpFetchUserInfo();
        }
        // Attached on every resume to pair with the removal in onPause.
        ViewX.setOnClickRestrictedListener(this, mUserIdCardPhotoTv);
    }

}
