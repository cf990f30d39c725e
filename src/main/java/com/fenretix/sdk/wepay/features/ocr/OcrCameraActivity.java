/*
 * Launch target for an OCR capture that validates the take flag, locks the screen to portrait and
 * hides the status bar, then starts OcrCameraDelegateActivity as the real camera page. The
 * listener passed to it stores compressed image bytes in the camera presenter, starts the upload
 * when the completed button is pressed, closes the camera page on success, and records or clears
 * the page reference that the view-API methods act on. Whatever result the camera page returns is
 * copied into this activity's result before it finishes, so the caller of goOrcCameraPageForResult
 * receives it. The flag is kept in saved state so a recreated activity keeps the same card side.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.ocr.camera.EhkOcrCameraAbstractActivity;
import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.features.ocr.OcrBasicApi.OCRKeys;
import com.fenretix.sdk.wepay.platform.app.WbxBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.util.Arrays;

@InjectPresenter({OcrCameraPresenter.class, OcrBasicPresenter.class})
@ScanField
@WbxMixinActivityDelegate(WbxFailureHandlerActivityDelegateImpl.class)
public class OcrCameraActivity extends WbxBaseAppCompatActivity implements OcrCameraApi {
    // Set and cleared only through the listener callbacks; null while no camera page is alive.
    private EhkOcrCameraAbstractActivity mEhkOcrCameraAbstractActivity;

    @InjectPresenterFiled
    private OcrCameraPresenterApi mCameraPresenterApi;

    // Resolved on first use from the mixin delegate and disposed in onDestroy.
    private final Lazy<WbxFailureHandlerActivityDelegate> mWbxFailureHandlerActivityDelegateLazy =
            new Lazy<>(() -> getDelegate(WbxFailureHandlerActivityDelegate.class));

    // Asks for camera and storage permission and starts OcrCameraActivity from the callback passed
    // to checkPermission. The take flag is both the extra and the request code, so a caller
    // launching flag 3 gets onActivityResult with requestCode 3 and can tell card sides apart by
    // that alone.
    public static void goOrcCameraPageForResult(final Activity mActivity, final int takeFlag) {
        PermissionSettings.INSTANCE.checkPermission(
                mActivity,
                Arrays.asList(
                        Manifest.permission.CAMERA,
                        PermissionGroup.storage()
                ),
                () -> mActivity.startActivityForResult(
                        new Intent(mActivity, OcrCameraActivity.class)
                                .putExtra(OCRKeys.KEY_TAKE_FLAG, takeFlag),
                        takeFlag)
        );
    }

    @Override
    public int getLayoutResourcesId() {
        // No layout resource is supplied; capture happens in OcrCameraDelegateActivity.
        return 0;
    }

    @Override
    public WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate() {
        return mWbxFailureHandlerActivityDelegateLazy.getValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code and data pass through unchanged, so a RESULT_OK intent carrying, say, the ID
        // card number reaches the original caller.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //==================================   初始化 ===========================================
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // API 30 and up hides the status bar through the insets controller; older versions use the
        // fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 如果本页面已经被系统回收, 如果设置的Flag为无效, 则不继续进行
        int mTakeFlag = ObjectX.safeRun(savedInstanceState,
                bundle -> bundle.getInt(OCRKeys.KEY_TAKE_FLAG),
                getIntent().getIntExtra(OCRKeys.KEY_TAKE_FLAG, -1));
        // -1 is the getIntExtra default, meaning the launch intent carried no flag; the page
        // cancels without opening the camera.
        if (mTakeFlag == -1) {
            PLogUtil.e("Camera page needs to be set 'TaskKeys.KEY_TAKE_FLAG'");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The flag reaches the presenter before the camera page can trigger an upload.
        mCameraPresenterApi.setTakeFlag(mTakeFlag);


        // ==== 初始化数据 ==================================================================
        onInitView();
        onInitViewData(savedInstanceState);

        // 跳转到后端包的拍照组件页面中
        OcrCameraDelegateActivity.toHere(this, mTakeFlag, new OcrCameraDelegateResultListener() {

            // These callbacks run from OcrCameraDelegateActivity, which keeps this listener in a
            // static field until it is destroyed.
            @Override
            public void onPostCompress(byte[] bytes, Bitmap compressBitmap) {
                // 保存压缩后的图片字节
                getCameraPresenterApi(OcrCameraActivity.this).setCompressBitmapBytes(bytes);
            }

            @Override
            public void onClickCompletedBtn() {
                // 上传识别成功后关闭拍照页面
                getCameraPresenterApi(OcrCameraActivity.this).onHttpUploadOcrFileWithSaveFile((val) -> {
                    // Only a true result closes the camera page; on false it stays open for
                    // another shot.
                    if (val) {
                        if (getEhkOcrCameraAbstractActivity(OcrCameraActivity.this) != null
                                && !getEhkOcrCameraAbstractActivity(OcrCameraActivity.this).isFinishing())
                            getEhkOcrCameraAbstractActivity(OcrCameraActivity.this).finish();
                    }
                });
            }

            @Override
            public void onPageCreated(EhkOcrCameraAbstractActivity mEhkOrcCameraAbstractActivity) {
                // 记录拍照页面
                setEhkOcrCameraAbstractActivity(OcrCameraActivity.this, mEhkOrcCameraAbstractActivity);
            }

            // The reference is cleared only if the destroyed page is the one recorded, so a newer
            // page's reference is not lost.
            @Override
            public void onPageDestroy(EhkOcrCameraAbstractActivity mEhkOrcCameraAbstractActivity) {
                // 拍照页面销毁时置空引用
                if (mEhkOrcCameraAbstractActivity == getEhkOcrCameraAbstractActivity(OcrCameraActivity.this))
                    setEhkOcrCameraAbstractActivity(OcrCameraActivity.this, null);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ObjectX.safeRun(mWbxFailureHandlerActivityDelegateLazy,
                (Consumer<Lazy<WbxFailureHandlerActivityDelegate>>) Lazy::dispose);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation the flag is read back; a bundle without the key gives 0 here.
        mCameraPresenterApi.setTakeFlag(savedInstanceState.getInt(OCRKeys.KEY_TAKE_FLAG));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super so the saved state includes the flag.
        outState.putInt(OCRKeys.KEY_TAKE_FLAG, mCameraPresenterApi.getTakeFlag());

        super.onSaveInstanceState(outState);
    }

    // 所有的实现函数都需要 判断 mEhkOrcCameraAbstractActivity是不 null !not finishing !
    @Override
    public void setDisableForCameraPreview() {
        if (mEhkOcrCameraAbstractActivity != null
                && !mEhkOcrCameraAbstractActivity.isFinishing()) {
            mEhkOcrCameraAbstractActivity.setDisableForCameraPreview();
        }
    }

    @Override
    public void setDisplayNextLayout() {
        if (mEhkOcrCameraAbstractActivity != null
                && !mEhkOcrCameraAbstractActivity.isFinishing()) {
            mEhkOcrCameraAbstractActivity.setDisplayNextLayout();
        }
    }

    @Override
    public void setDisplayRootLayout() {
        if (mEhkOcrCameraAbstractActivity != null
                && !mEhkOcrCameraAbstractActivity.isFinishing()) {
            mEhkOcrCameraAbstractActivity.setDisplayRootLayout();
        }
    }

    @Override
    public void setEnableForCameraPreview() {
        if (mEhkOcrCameraAbstractActivity != null
                && !mEhkOcrCameraAbstractActivity.isFinishing()) {
            mEhkOcrCameraAbstractActivity.setEnableForCameraPreview();
        }
    }

    // 自定义方法实现
    public static OcrCameraPresenterApi getCameraPresenterApi(OcrCameraActivity activity) {
        return activity.mCameraPresenterApi;
    }

    public static EhkOcrCameraAbstractActivity getEhkOcrCameraAbstractActivity(OcrCameraActivity activity) {
        return activity.mEhkOcrCameraAbstractActivity;
    }

    public static void setEhkOcrCameraAbstractActivity(OcrCameraActivity activity, EhkOcrCameraAbstractActivity ehkOcrCameraAbstractActivity) {
        activity.mEhkOcrCameraAbstractActivity = ehkOcrCameraAbstractActivity;
    }
}
