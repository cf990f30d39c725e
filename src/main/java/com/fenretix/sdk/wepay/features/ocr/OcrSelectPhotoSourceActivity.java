/*
 * A bottom-sheet page that lets the user pick how to capture one side of the card, which side
 * being chosen by the TAKE_FLAG extra. The camera option opens the camera page for a result, using
 * the take flag as the request code, and passes that result straight back to this page's caller
 * before closing. The album option asks for storage permission, opens the picture selector with a
 * crop box, and hands the chosen file path to the presenter for OCR upload. The take flag lives in
 * the injected presenter, which receives it in onCreate before any view is built.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureBean;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.app.WbxBaseActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

@ScanField
@WbxMixinActivityDelegate(WbxFailureHandlerActivityDelegateImpl.class)
@InjectPresenter({OcrSelectPhotoSourcePresenter.class, OcrBasicPresenter.class})
public class OcrSelectPhotoSourceActivity extends WbxBaseActivity implements OcrSelectPhotoSourceApi, ViewX.OnClickRestrictedListener {


    private Button mCameraBtn;
    private Button mCancelBtn;
    @InjectPresenterFiled
    private OcrSelectPhotoSourcePresenterApi mORCSourcePresenterApi;
    private Button mPhotoBtn;
    private final Lazy<WbxFailureHandlerActivityDelegate> mWbxFailureHandlerActivityDelegateLazy = new Lazy(() -> {
        return getDelegate(WbxFailureHandlerActivityDelegate.class);
    });

    public static void goORCSourcePageForResult(Activity activity, int takeFlag) {
        // The take flag doubles as the request code, so the caller's onActivityResult sees it
        // under that same code; Android delivers a result only for codes of 0 or more.
        activity.startActivityForResult(new Intent(activity, OcrSelectPhotoSourceActivity.class).putExtra("TAKE_FLAG", takeFlag), takeFlag);
    }

    @Override // android.app.Activity
    public void finish() {
        super.finish();
        // The bottom exit animation replaces the default transition once the page has finished.
        overridePendingTransition(0, R.anim.wbx_sdk_bottom_exit_anim);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_auth_image_source;
    }

    @Override
    public WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate() {
        return this.mWbxFailureHandlerActivityDelegateLazy.getValue();
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result from the camera page is passed through as it is, with the same code and data.
        // If the take flag were 21, this branch would win over the album branch.
        if (requestCode == this.mORCSourcePresenterApi.getTakeFlag()) {
            setResult(resultCode, intent);
            finish();
        } else if (requestCode != 21 || intent == null) {
        } else {
            PictureBean pictureBean = (PictureBean) intent.getParcelableExtra("picture_result");
            if (pictureBean == null) {
                AndroidX.showToast(this, R.string.wbx_sdk_unable_fetch_gallery_content);
            } else if (pictureBean.isCut()) {
                if (!TextUtils.isEmpty(pictureBean.getPath())) {
                    this.mORCSourcePresenterApi.onHttpUploadOcrFile(pictureBean.getPath());
                } else {
                    AndroidX.showToast(this, R.string.wbx_sdk_unable_fetch_gallery_content_path);
                }
            } else if (pictureBean.getUri() != null) {
                this.mORCSourcePresenterApi.onHttpUploadOcrFile(ImageUtil.getPath(this, pictureBean.getUri()));
            } else {
                AndroidX.showToast(this, R.string.wbx_sdk_unable_fetch_gallery_content_uri);
            }
        }
    }

    @Override // com.fenretix.utils.extentions.ViewX.OnClickRestrictedListener
    public void onClickRestricted(View view) {
        if (view == this.mCameraBtn) {
            Navigation.goOrcCameraPageForResult(this, this.mORCSourcePresenterApi.getTakeFlag());
        } else if (view == this.mPhotoBtn) {
            // The crop box is 80% of the screen width, with a height of 0.618 times that width: on
            // a 1080 px wide screen it is 864 × 533 px (the height is truncated).
            int cropWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8d);
            // The picker opens only from the callback, which runs once the storage permission
            // check passes.
            PermissionSettings.INSTANCE.checkPermission(this, PermissionGroup.storage(), () -> {
                PictureSelector.create(this, 21).selectPicture(PictureSelectType.PHOTO, true, cropWidth, (int) (cropWidth * 0.618d), 0, 0);
            });
        } else if (view != this.mCancelBtn) {
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // The enter animation is set before super.onCreate so that it applies to the opening
        // transition.
        overridePendingTransition(R.anim.wbx_sdk_bottom_enter_anim, 0);
        super.onCreate(bundle);
        // A recreated instance (one with saved state) closes at once instead of rebuilding the
        // sheet.
        if (bundle != null) {
            finish();
            return;
        }
        int takeFlag = getIntent().getIntExtra("TAKE_FLAG", -1);
        // The -1 default means the extra was missing; the page then reports RESULT_CANCELED and
        // shows nothing.
        if (takeFlag == -1) {
            PLogUtil.e("Camera page needs to be set 'TaskKeys.KEY_TAKE_FLAG'");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        this.mORCSourcePresenterApi.setTakeFlag(takeFlag);
        setContentView(getLayoutResourcesId());
        onInitView();
        onInitViewData(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the lazy delegate holder.
        this.mWbxFailureHandlerActivityDelegateLazy.dispose();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        this.mCameraBtn = (Button) findViewById(R.id.use_camera);
        this.mPhotoBtn = (Button) findViewById(R.id.select_photo);
        this.mCancelBtn = (Button) findViewById(R.id.cancel);
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        // Click listeners are removed while the page is paused and added back in onResume, so taps
        // during a transition do nothing.
        ViewX.setOnClickRestrictedListener(null, this.mCameraBtn, this.mPhotoBtn, this.mCancelBtn);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, this.mCameraBtn, this.mPhotoBtn, this.mCancelBtn);
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
        // A full-width sheet docked at the bottom.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }
}
