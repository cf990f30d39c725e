/*
 * Shows a bottom sheet where the user picks the camera, the gallery, or cancel, and passes the
 * chosen image's path back to the activity that opened it. takeFlag is read from the saved state
 * or the launching intent, and it decides which result key the path goes under. onActivityResult
 * receives the camera or gallery result and reads either a cropped file path or a content Uri. It
 * then sets this activity's own result and finishes. Button clicks are attached in onResume and
 * removed in onPause, so they are handled only while the sheet is in front.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureBean;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.utils.ImageUtil;
import com.fenretix.sdk.utils.ToastUtils;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.ViewX;

import java.util.Arrays;

public class WecashPictureSelectActivity extends Activity implements ViewX.OnClickRestrictedListener {
    private Button mCameraBtn;
    private Button mCancelBtn;
    private Button mPhotoBtn;
    private int takeFlag;

    /**
     * takeFlag is used both as the extra and as the request code, so the caller's onActivityResult
     * can tell the results apart by flag.
     */
    public static void toHere(Activity activity, int takeFlag) {
        activity.startActivityForResult(new Intent(activity, WecashPictureSelectActivity.class)
                .putExtra("TAKE_FLAG", takeFlag), takeFlag);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, com.fenretix.sdk.wepay.R.anim.wbx_sdk_bottom_exit_anim);
    }

    @Override 
    public Intent getIntent() {
        // Returns an empty Intent when none is set, so the putExtra and putExtras chains below
        // always have an Intent to write into.
        Intent intent = super.getIntent();
        return intent == null ? new Intent() : intent;
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        Intent putExtra;
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is set before any checks, so a null intent still passes the child's
        // resultCode back to the caller before finishing.
        setResult(resultCode, intent);
        if (intent == null) {
            finish();
            return;
        }
        PictureBean pictureBean = (PictureBean) intent.getParcelableExtra("picture_result");
        // When there is no picture_result extra, such as a result from the camera page, the
        // returned extras are merged into this activity's intent and passed on unchanged.
        if (pictureBean == null) {
            setResult(resultCode, getIntent().putExtras(intent));
            finish();
            return;
        }
        String path;
        // A cropped result carries a file path; an uncropped one carries a content Uri, which
        // ImageUtil.getPath turns into a path.
        if (pictureBean.isCut()) {
            if (TextUtils.isEmpty(pictureBean.getPath())) {
                ToastUtils.showToast(this, R.string.wbx_sdk_unable_fetch_gallery_content_path);
                // Returns without calling finish, so the sheet stays open after the toast, and the
                // result set above remains in place.
                return;
            }
            path = pictureBean.getPath();
        } else {
            if (pictureBean.getUri() == null) {
                ToastUtils.showToast(this, R.string.wbx_sdk_unable_fetch_gallery_content_uri);
                return;
            }
            path = ImageUtil.getPath(this, pictureBean.getUri());
        }
        // Flags 1 to 4 each store the path under their own key, as the camera page does; any other
        // flag forwards the returned extras unchanged.
        int flag = this.takeFlag;
        if (1 == flag) {
            putExtra = getIntent().putExtra("KEY_OCR_PORTRAIT_FACE_PATH", path);
        } else if (2 == flag) {
            putExtra = getIntent().putExtra("KEY_OCR_NATIONAL_EMBLEM_PATH", path);
        } else {
            putExtra = 3 == flag ? getIntent().putExtra("KEY_OCR_BANK_CARD_NUMBER_PATH", path)
                    : 4 == flag ? getIntent().putExtra("KEY_OCR_BANK_CARD_SIGN_PATH", path) : getIntent().putExtras(intent);
        }
        setResult(resultCode, putExtra);
        finish();
    }

    @Override // com.fenretix.utils.extentions.ViewX.OnClickRestrictedListener
    public void onClickRestricted(View view) {
        Button button = this.mCameraBtn;
        if (view == button) {
            // The camera needs the CAMERA permission plus the storage group; the camera page opens
            // from the callback with the same takeFlag.
            PermissionSettings.INSTANCE.checkPermission(this, Arrays.asList("android.permission.CAMERA", PermissionGroup.storage()), () -> {
                WecashOcrCameraActivity.toHere(this, this.takeFlag);
            });
        } else if (view == this.mPhotoBtn) {
            PermissionSettings.INSTANCE.checkPermission(this, PermissionGroup.storage(), () -> {
                // Request code 21 is not checked in onActivityResult, which handles every result
                // the same way whatever its request code.
                PictureSelector.create(this, 21).selectPicture(PictureSelectType.PHOTO, true);
            });
        } else if (view == this.mCancelBtn) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @Override 
    public void onCreate(@Nullable Bundle bundle) {
        // The enter animation is set before super.onCreate, matching the exit animation that
        // finish sets.
        overridePendingTransition(com.fenretix.sdk.wepay.R.anim.wbx_sdk_bottom_enter_anim, 0);
        super.onCreate(bundle);
        // A saved bundle takes priority over the intent, so the flag survives the activity being
        // recreated; -1 marks it as missing.
        this.takeFlag = bundle != null ? bundle.getInt("TAKE_FLAG", -1) : getIntent().getIntExtra("TAKE_FLAG", -1);
        if (this.takeFlag == -1) {
            PLogUtil.e("Camera page needs to be set 'TaskKeys.KEY_TAKE_FLAG'");
            // Ends with RESULT_CANCELED before the layout is inflated.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        setContentView(R.layout.wecash_sdk_activity_auth_image_source);
        this.mCameraBtn = (Button) findViewById(R.id.use_camera);
        this.mPhotoBtn = (Button) findViewById(R.id.select_photo);
        this.mCancelBtn = (Button) findViewById(R.id.cancel);
    }

    @Override 
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, this.mCameraBtn, this.mPhotoBtn, this.mCancelBtn);
    }

    @Override 
    public void onRestoreInstanceState(@NonNull Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.takeFlag = bundle.getInt("TAKE_FLAG", -1);
    }

    @Override 
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, this.mCameraBtn, this.mPhotoBtn, this.mCancelBtn);
    }

    @Override 
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // The flag is stored before super runs so it is in the bundle that both onCreate and
        // onRestoreInstanceState read.
        bundle.putInt("TAKE_FLAG", this.takeFlag);
        super.onSaveInstanceState(bundle);
    }

    @Override 
    public void onStart() {
        super.onStart();
        // The window attributes are changed in place to make the sheet full width, content height,
        // and pinned to the bottom of the screen.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }
}
