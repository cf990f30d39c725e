/*
 * Runs the face-portrait step of person authentication. An accepted click checks camera and
 * storage permissions, then starts WbxSilentLivenessActivity for a result. onActivityResult passes
 * the returned image path to the injected presenter, or shows the failure cause. The presenter
 * answers through AuthPersonPortraitApi: it shows the photo, sets the state hint, finishes with
 * success or flips the ViewSwitcher back. The click listener is attached in onResume and removed
 * in onPause.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.sensetime.SensetimeUtils;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessActivity;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.WbxCircleImageView;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;

import java.util.Arrays;

@ScanField
@InjectPresenter(AuthPersonPortraitPresenter.class)
public class AuthPersonPortraitActivity extends WbxBizBaseAppCompatActivity implements AuthPersonPortraitApi,
        ViewX.OnClickRestrictedListener {

    @InjectPresenterFiled
    private AuthPersonPortraitPresenterApi mAuthPersonPortraitPresenterApi;

    public ViewSwitcher mViewSwitcher;
    public TextView mErrorTv;
    public WbxCircleImageView mPhotoImg;
    public TextView mStateTv;
    public TextView mSubmitBtn;


    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_auth_portrait_face;
    }

    /**
     * Links the launch in onClickRestricted to both branches of onActivityResult; results with any
     * other request code match neither branch.
     */
    private static final int START_PADDING_SENSETIME_REQUEST_CODE = 11101;
    private static final int SWITCH_NEXT_LAYOUT_SENSETIME_RESULT = 332211;

    /**
     * Passes the block along with the permission list, so the liveness screen is launched only
     * from inside that block.
     */
    private void checkPermission(Blocker runnable) {
        PermissionSettings.INSTANCE.checkPermission(this,
                Arrays.asList(Manifest.permission.CAMERA, PermissionGroup.storage()),
                runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switcher advances for every result before the code is checked, and the failure
        // branch undoes this with showPrevious.
        mViewSwitcher.showNext();
        // Success needs the matching code, RESULT_OK and non-null data; the IMAGE_PATH extra then
        // goes to the presenter, which decodes it off the main thread.
        if (START_PADDING_SENSETIME_REQUEST_CODE == requestCode
                && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("IMAGE_PATH");
            mAuthPersonPortraitPresenterApi.setPortraitImageFile(filePath);
        } else if (START_PADDING_SENSETIME_REQUEST_CODE == requestCode && resultCode != RESULT_OK) {
            mViewSwitcher.showPrevious();
            // The cause comes from the CAUSE extra first, then from a resource mapped from the
            // result code. For example, a non-OK result with no extras falls back to
            // resultCodeToStringRes; if that returns 0, the message stays empty and the error view
            // is made invisible.
            String causeMessage = "";
            if (data != null) {
                causeMessage = data.getStringExtra("CAUSE");
            }
            if (TextUtils.isEmpty(causeMessage)) {
                int stringRes = SensetimeUtils.resultCodeToStringRes(resultCode);
                if (stringRes != 0) {
                    causeMessage = getString(stringRes);
                }
            }
            ViewX.visibleOrInvisible(mErrorTv, !TextUtils.isEmpty(causeMessage));
            mErrorTv.setText(causeMessage);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pressing back cancels the whole flow for an auth item or a direct AUTH_PERSON evoke: the
        // caller gets FAIL with the user-canceled hint, and the controller is disposed. Otherwise
        // the flow steps back to the previous business.
        if (getWbxBundle().isAuthItem() ||
                getWbxBundle().getOriginEvokeCode() == EvokeCode.AUTH_PERSON) {
            getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_authentication_hint));
            getWbxController().disposeBusinessController();
        } else {
            getWbxController().prevBusiness();
        }
    }

    @Override
    public void onClickRestricted(View v) {
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }
        setStateHint(getString(R.string.wbx_sdk_txt_checking));
        //让用户授权
        checkPermission(() -> {
            //让SDK开启页面检测
            Intent intent = new Intent(AuthPersonPortraitActivity.this, WbxSilentLivenessActivity.class);
            // Besides the wallet id, the liveness screen gets EXTRA_KEY_ENABLE_LIMIT set to true.
            intent.putExtra("EXTRA_KEY_ENABLE_LIMIT", true);
            //传递钱包ID进入
            intent.putExtra("EXTRA_KEY_WALLET_ID", getWbxBundle().getEvoke().getWallet().getWalletId());
            startActivityForResult(intent, START_PADDING_SENSETIME_REQUEST_CODE);
        });
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mViewSwitcher = findViewById(R.id.viewSwitcher);
        mErrorTv = findViewById(R.id.errorTv);
        mPhotoImg = findViewById(R.id.photoImg);
        mStateTv = findViewById(R.id.stateTv);
        mSubmitBtn = findViewById(R.id.submitBtn);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_person_auth);
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listener removed while paused, clicks are ignored while the liveness activity
        // covers this screen.
        ViewX.setOnClickRestrictedListener(null, mSubmitBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mSubmitBtn);
    }


    @Override
    public void setPhotoImage(Bitmap bitmap) {
        // Showing the photo starts the upload at once; the presenter compresses its own stored
        // bitmap.
        mPhotoImg.setImageBitmap(bitmap);
        mAuthPersonPortraitPresenterApi.onHttpAuthPerson();
    }

    @Override
    public void setStateHint(String hint) {
        mStateTv.setText(hint);
    }

    @Override
    public void onSuccessAuthWithCallback() {
        // The presenter calls this only for AUTH_PERSON evokes: it reports SUCCESS with no
        // message, disposes the controller and closes the screen.
        getWbxBizActivityDelegate().onCallback(Status.SUCCESS, null);
        getWbxController().disposeBusinessController();
        finish();
    }


    @Override
    public void postShowPrevious() {
        // Uses runOnUiThread so the presenter can call this from any thread after an error dialog
        // is confirmed.
        runOnUiThread(() -> {
            mViewSwitcher.showPrevious();
        });
    }
}
