/*
 * Runs a full-screen camera screen that captures one card image inside an on-screen crop frame,
 * then crops and compresses it and hands the result to a subclass. onCreate checks the window
 * mode, the take flag and the permissions, picks the tip image for the flag, and posts a sizing
 * pass that sizes the four placeholder views around the crop frame from the measured layout.
 * Tapping the take button stops the preview and turns the frame's edges into fractions of the
 * preview. takePhoto then decodes and rotates one preview frame on a task thread, and crops,
 * rotates and compresses it on a loader thread. Back on the UI thread it swaps the ViewSwitcher to
 * the result controls. The preview is enabled and disabled with the lifecycle, click handling is
 * attached only between onResume and onPause, and both background threads start lazily and are
 * quit in onDestroy.
 */
package com.fenretix.ocr.camera;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenretix.ocr.utils.ImageUtils;
import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Supplier;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.staruct.RectRatio;
import com.fenretix.utils.staruct.Size;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses supply compression size, loading-window handling and the completion action; all
 * capture and layout logic lives here.
 */
public abstract class EhkOcrCameraAbstractActivity extends AppCompatActivity implements
        ViewX.OnClickRestrictedListener {

    /**
     * Root view whose measured size drives the crop-frame math; in portrait mode its rotation is
     * also flipped by the orientation listener and read back as the photo rotation.
     */
    private View mRootLayout;

    private CameraPreview mCameraPreview;

    private ViewSwitcher mCameraOptionVs;
    private ImageView mCameraCloseBtn;
    private ImageView mCameraFlashBtn;
    private ImageView mCameraTakeBtn;
    private ImageView mBackBtn;

    private TextView mCameraResultCancelBtn, mCameraResultFinishBtn;

    /**
     * The four placeholders surround the crop frame, so their sizes position it; at capture the
     * left width and top height give the frame's origin.
     */
    private View mLeftPlaceholder, mRightPlaceholder, mTopPlaceholder, mBottomPlaceholder;
    private View mCameraCropRect;
    private ImageView mCameraCropRectImg;
    private TextView mCameraCropHintTv;

    private ImageView mNationalEmblemImg;
    private ImageView mPortraitFaceImg;
    private ImageView mBankImg;

    /**
     * Card type 1-4 as handled in onCreate's switch; -1 comes from a missing intent extra and
     * cancels the screen.
     */
    private int mTakeFlag;
    private boolean mUseSensorPortrait;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Names include hashCode so each activity instance gets distinct thread names; the threads are
     * created here but only started by the Lazy suppliers below.
     */
    private final HandlerThread mTaskThread = new HandlerThread(String.format(Locale.CHINA, ":" +
            "EHK_OCR_CAMERA_TASK_HANDLER_%d", hashCode()), Process.THREAD_PRIORITY_BACKGROUND);
    private final HandlerThread mLoaderThread = new HandlerThread(String.format(Locale.CHINA, ":" +
            "EHK_OCR_CAMERA_LOADER_HANDLER_%d", hashCode()), Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * First get() starts the thread and then builds a Handler on its looper, which is ready once
     * the thread has started.
     */
    private final Lazy<Handler> mTaskHandlerLazy = new Lazy<>(() -> {
        mTaskThread.start();
        return new Handler(mTaskThread.getLooper());
    });
    private final Lazy<Handler> mLoaderHandlerLazy = new Lazy<>(() -> {
        mLoaderThread.start();
        return new Handler(mLoaderThread.getLooper());
    });

    /**
     * Last flash type, set by lightTypeToImageRes or forced to 1 when capturing flag 2; the icon
     * mapping treats 1 as auto, 2 as on and anything else as off.
     */
    private int mFlashType;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so a recreated instance keeps its orientation; both
        // sources fall back to defaultUseSensorPortrait().
        mUseSensorPortrait = savedInstanceState != null
                ? savedInstanceState.getBoolean("SCREEN_ORIENTATION_SENSOR_PORTRAIT", defaultUseSensorPortrait())
                : getIntent().getBooleanExtra("SCREEN_ORIENTATION_SENSOR_PORTRAIT", defaultUseSensorPortrait());
        this.setRequestedOrientation(mUseSensorPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= /*API 30*/Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        } else {
            //noinspection deprecation
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Multi-window and picture-in-picture only exist from API 24, so the check short-circuits
        // to false below that; on true the activity is already finishing when this returns.
        if (!this.checkSpecialWindowMod(() -> Build.VERSION.SDK_INT >= /*API 24*/Build.VERSION_CODES.N &&
                (this.isInMultiWindowMode() || this.isInPictureInPictureMode()))) {
            return;
        }
        // The intent default of -1 marks an absent flag and is rejected just below.
        mTakeFlag = ObjectX.safeRun(savedInstanceState, bundle -> bundle.getInt("TAKE_FLAG"),
                getIntent().getIntExtra("TAKE_FLAG", -1));
        if (mTakeFlag == -1) {
            Log.e(this.tag(), "Camera page needs to be set '@EhkOcrConstants.OCRKeys.KEY_TAKE_FLAG'", new IllegalArgumentException());
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (isFinishing()) {
            return;
        }

        // A failed permission check finishes without returning here; the following isFinishing
        // check stops the rest of setup.
        if (!PermissionSettings.INSTANCE.checkPermission(this, Arrays.asList(android.Manifest.permission.CAMERA, PermissionGroup.storage()))) {
            Toast.makeText(this, R.string.ehk_ocr_text_unable_use_ocr_camera_need_permissions,
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        if (isFinishing()) {
            return;
        }

        // The overridden setContentView binds every view field, so nothing above may touch those
        // fields.
        this.setContentView(R.layout.ehk_ocr_activity_camera);


        // The preview stays disabled while the flag is checked and the tips are set up, and is
        // enabled again only after the switch if the activity is not finishing.
        setDisableForCameraPreview();

        // 首先确定卡证类型[1-身份证正面 2-身份证反面 3-银行卡 4-通用卡证]
        switch (mTakeFlag) {
            // 身份证正面
            case 1: {
                ViewX.visible(mPortraitFaceImg);
                ViewX.gone(mNationalEmblemImg, mBankImg);
                mCameraCropHintTv.setText(R.string.ehk_ocr_identity_card_tip);
                break;
            }
            // 身份证反面
            case 2: {
                ViewX.visible(mNationalEmblemImg);
                ViewX.gone(mPortraitFaceImg, mBankImg);
                mCameraCropHintTv.setText(R.string.ehk_ocr_identity_card_tip);
                break;
            }
            // 银行卡
            case 3: {
                ViewX.visible(mBankImg);
                ViewX.gone(mPortraitFaceImg, mNationalEmblemImg);
                mCameraCropHintTv.setText(R.string.ehk_ocr_bank_card_tip);
                break;
            }
            // 通用卡证
            case 4: {
                // Generic cards show no tip image and reuse the bank-card hint text.
                ViewX.gone(mPortraitFaceImg, mNationalEmblemImg, mBankImg);
                mCameraCropHintTv.setText(R.string.ehk_ocr_bank_card_tip);
                break;
            }
            // Any flag outside 1-4 cancels the screen.
            default: {
                Log.e(this.tag(), "Please use the right TakeFlags, takeFlag = " + mTakeFlag);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        if (isFinishing()) {
            return;
        }

        setEnableForCameraPreview();

        // Posted to the decor view so the sizing runs after a layout pass, when measured widths
        // and heights are available.
        getWindow().getDecorView().post(this::calculatePlaceholderSize);
    }

    /**
     * Sets the decor background before inflating, then binds all views; the preview must learn the
     * orientation mode here, before onCreate enables it.
     */
    @Override
    public void setContentView(int layoutResID) {
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.ehk_ocr_color_000000));
        super.setContentView(layoutResID);
        mRootLayout = findViewById(R.id.ehk_orc_root_layout);
        mLeftPlaceholder = findViewById(R.id.ehk_orc_left_placeholder);
        mRightPlaceholder = findViewById(R.id.ehk_orc_right_placeholder);
        mTopPlaceholder = findViewById(R.id.ehk_orc_top_placeholder);
        mBottomPlaceholder = findViewById(R.id.ehk_orc_bottom_placeholder);
        mCameraCropRect = findViewById(R.id.ehk_orc_camera_crop_rect);
        mCameraCropRectImg = findViewById(R.id.ehk_orc_camera_crop_rect_img);
        mBackBtn = findViewById(R.id.ehk_orc_back_btn);
        mCameraCropHintTv = findViewById(R.id.ehk_orc_camera_crop_hint_tv);
        mNationalEmblemImg = findViewById(R.id.ehk_orc_national_emblem_img);
        mPortraitFaceImg = findViewById(R.id.ehk_orc_portrait_face_img);
        mBankImg = findViewById(R.id.ehk_orc_bank_img);
        mCameraPreview = findViewById(R.id.ehk_orc_camera_preview);
        mCameraOptionVs = findViewById(R.id.ehk_orc_camera_option_vs);
        mCameraFlashBtn = findViewById(R.id.ehk_orc_camera_flash_btn);
        mCameraTakeBtn = findViewById(R.id.ehk_orc_camera_take_btn);
        mCameraCloseBtn = findViewById(R.id.ehk_orc_camera_close_btn);
        mCameraResultCancelBtn = findViewById(R.id.ehk_orc_camera_result_cancel_btn);
        mCameraResultFinishBtn = findViewById(R.id.ehk_orc_camera_result_finish_btn);
        mCameraPreview.setUseSensorPortrait(mUseSensorPortrait);

        // 竖屏模式下根据设备方向翻转根布局
        if (mUseSensorPortrait) {
            // In portrait mode a reading between 80 and 100 degrees flips the root 180 degrees and
            // one between 260 and 280 restores 0; any other reading, e.g. 150, keeps the last
            // rotation.
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (getRootLayout(EhkOcrCameraAbstractActivity.this) != null) {
                        if (80 < orientation && orientation < 100) {
                            getRootLayout(EhkOcrCameraAbstractActivity.this).setRotation(180.0f);
                        } else if (260 < orientation && orientation < 280) {
                            getRootLayout(EhkOcrCameraAbstractActivity.this).setRotation(0.0f);
                        }
                    }
                }
            };
            // Enabled only when the sensor can report orientation; onDestroy disables it.
            if (mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // The returned boolean is not needed here; finishing the activity is the whole effect.
        this.checkSpecialWindowMod(() -> isInMultiWindowMode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        this.checkSpecialWindowMod(() -> isInPictureInPictureMode);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and re-reads the same keys that onSaveInstanceState writes and
        // onCreate already read.
        mTakeFlag = savedInstanceState.getInt("TAKE_FLAG");
        mUseSensorPortrait = savedInstanceState.getBoolean("SCREEN_ORIENTATION_SENSOR_PORTRAIT", defaultUseSensorPortrait());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putInt("TAKE_FLAG", mTakeFlag);
        outState.putBoolean("SCREEN_ORIENTATION_SENSOR_PORTRAIT", mUseSensorPortrait);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the preview surface is gone on resume, the screen is cancelled rather than left
        // showing no preview.
        if (mCameraPreview.isSurfaceDestroyed()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Listeners exist only while resumed; onPause clears them with null, so no click reaches
        // onClickRestricted while paused.
        ViewX.setOnClickRestrictedListener(this, mCameraPreview, mBackBtn, mCameraFlashBtn,
                mCameraTakeBtn, mCameraCloseBtn, mCameraResultCancelBtn, mCameraResultFinishBtn);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, mCameraPreview, mBackBtn, mCameraFlashBtn,
                mCameraTakeBtn, mCameraCloseBtn, mCameraResultCancelBtn, mCameraResultFinishBtn);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Child 0 holds the capture controls; while the result controls are shown the preview is
        // not restarted, so the captured image stays on screen.
        if (mCameraOptionVs.getDisplayedChild() == 0) {
            setEnableForCameraPreview();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The preview is stopped each time the activity leaves the screen and restarted in
        // onStart.
        setDisableForCameraPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭方向传感器
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        // 关闭后台线程
        try {
            // Handlers are torn down only when the Lazy reports them built; pending decode and
            // crop work is removed first, and the finally block quits the thread in every case.
            if (!mTaskHandlerLazy.isDispose()) {
                mTaskHandlerLazy.get().removeCallbacksAndMessages(null);
                mTaskHandlerLazy.get().getLooper().quitSafely();
            }
        } catch (Exception e) {
            Log.w(this.tag(), "Close Looper exception", e);
        } finally {
            mTaskThread.quitSafely();
        }
        try {
            if (!mLoaderHandlerLazy.isDispose()) {
                mLoaderHandlerLazy.get().removeCallbacksAndMessages(null);
                mLoaderHandlerLazy.get().getLooper().quitSafely();
            }
        } catch (Exception e) {
            Log.w(this.tag(), "Close Looper exception", e);
        } finally {
            mLoaderThread.quitSafely();
        }

        // Preview is stopped before CameraPreview.release is run on it.
        if (mCameraPreview != null) {
            setDisableForCameraPreview();
        }

        ObjectX.safeRun(mCameraPreview, CameraPreview::release);
    }

    private boolean checkSpecialWindowMod(Supplier<Boolean> check) {
        // The supplier is evaluated once; true means an unsupported window mode, so the screen
        // shows a toast, cancels, and returns false for onCreate to stop on.
        if (check.get()) {
            Toast.makeText(this, R.string.ehk_ocr_only_supports_full_screen, Toast.LENGTH_LONG)
                    .show();
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return true;
    }

    /**
     * 计算卡证范围
     */
    private void calculatePlaceholderSize() {
        if (mUseSensorPortrait) {
            calculatePlaceholderSizeByPortrait();
        } else {
            calculatePlaceholderSizeByLandscape();
        }
    }

    /**
     * 按照景观模式计算
     */
    private void calculatePlaceholderSizeByLandscape() {
        // Example: root 1920x1080 with a 240-wide option area gives a 1680x1080 crop area.
        Size rootLayoutSize = new Size(mRootLayout.getMeasuredWidth(), mRootLayout.getMeasuredHeight());

        // 拍照预览框大小
        Size cropSize = new Size(rootLayoutSize.getWidth() - mCameraOptionVs.getMeasuredWidth(),
                rootLayoutSize.getHeight());

        // The frame is 0.7 of the height with width = height / 0.618: 1080 gives 756 and then
        // 1223.
        int cropRectHeight = (int) (cropSize.getHeight() * 0.7f);
        int cropRectWidth = (int) (cropRectHeight / 0.618f);
        // If the width does not fit, width becomes 0.7 of the area width instead: a 1000-wide area
        // gives 700 and height 432.
        if (cropSize.getWidth() < cropRectWidth) {
            cropRectWidth = (int) (cropSize.getWidth() * 0.7f);
            cropRectHeight = (int) (cropRectWidth * 0.618f);
        }

        // 重置Tip图片大小
        if (mTakeFlag == 1) {
            // The face tip is scaled to half the frame height: 378 / intrinsic 300 gives 1.26; its
            // end margin is 0.0618 of the frame width, 75 for 1223.
            float scale = (float) (cropRectHeight >> 1)
                    / (float) mPortraitFaceImg.getDrawable().getIntrinsicHeight();
            AndroidX.setScale(mPortraitFaceImg, scale);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mPortraitFaceImg.getLayoutParams();
            lp.setMarginEnd((int) (cropRectWidth * 0.061799996f));
            mPortraitFaceImg.setLayoutParams(lp);
        } else if (mTakeFlag == 2) {
            float intrinsicHeight = mNationalEmblemImg.getDrawable().getIntrinsicHeight();
            // The emblem is scaled to a third of the frame height, 252 for 756, and its top margin
            // is 0.382 of that scaled height, 96.
            float scale = cropRectHeight / 3.0f / intrinsicHeight;
            AndroidX.setScale(mNationalEmblemImg, scale);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mNationalEmblemImg.getLayoutParams();
            float scaledHeight = intrinsicHeight * scale;
            lp.setMargins((int) (cropRectWidth * 0.061799996f),
                    (int) (scaledHeight - 0.618f * scaledHeight),
                    0, 0);
            mNationalEmblemImg.setLayoutParams(lp);
        }

        // Leftover space is split evenly: (1680 - 1223) >> 1 = 228 per side and (1080 - 756) >> 1
        // = 162 above and below.
        int leftAndRightPlaceholderWidth = (cropSize.getWidth() - cropRectWidth) >> 1;
        int topAndBottomPlaceholderHeight = (cropSize.getHeight() - cropRectHeight) >> 1;

        // Left and right placeholders keep their measured height; top and bottom keep their
        // measured width.
        AndroidX.setWidthWithHeight(mLeftPlaceholder, leftAndRightPlaceholderWidth,
                mLeftPlaceholder.getMeasuredHeight());
        AndroidX.setWidthWithHeight(mRightPlaceholder, leftAndRightPlaceholderWidth,
                mLeftPlaceholder.getMeasuredHeight());
        AndroidX.setWidthWithHeight(mTopPlaceholder, mTopPlaceholder.getMeasuredWidth(),
                topAndBottomPlaceholderHeight);
        AndroidX.setWidthWithHeight(mBottomPlaceholder, mTopPlaceholder.getMeasuredWidth(),
                topAndBottomPlaceholderHeight);
    }

    private void calculatePlaceholderSizeByPortrait() {
        // Example: root 1080x2200 with a 300-high option area gives a 1080x1900 crop area.
        Size rootLayoutSize = new Size(mRootLayout.getMeasuredWidth(), mRootLayout.getMeasuredHeight());
        Size cropSize = new Size(/*根布局宽度*/rootLayoutSize.getWidth(),
                /*根布局高度-相机控制区域高度*/
                rootLayoutSize.getHeight() - mCameraOptionVs.getMeasuredHeight());

        // 根据预览框大小计算预览在屏幕上的大小
        int cropRectWidth = (int) (cropSize.getWidth() * 0.7f),
                cropRectHeight = (int) (cropRectWidth / 0.618f);

        // 重置Tip图片大小
        if (mTakeFlag == 1) {
            // The face tip spans half the frame width and sits 0.0618 of the frame height above
            // the bottom, 75 for 1223.
            float scale = (float) ((cropRectWidth) >> 1)
                    / (float) mPortraitFaceImg.getDrawable().getIntrinsicWidth();
            AndroidX.setScale(mPortraitFaceImg, scale);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mPortraitFaceImg.getLayoutParams();
            lp.bottomMargin = (int) (cropRectHeight * 0.061799996f);
            mPortraitFaceImg.setLayoutParams(lp);
        } else if (mTakeFlag == 2) {
            float intrinsicWidth = mNationalEmblemImg.getDrawable().getIntrinsicWidth();
            // The emblem spans a third of the frame width; its right margin is 0.382 of its scaled
            // width and its top margin is 0.0618 of the frame width.
            float scale = cropRectWidth / 3.0f / intrinsicWidth;
            AndroidX.setScale(mNationalEmblemImg, scale);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mNationalEmblemImg.getLayoutParams();
            float scaledWidth = intrinsicWidth * scale;
            lp.setMargins(0, (int) (cropRectWidth * 0.061799996f),
                    (int) (scaledWidth - 0.618f * scaledWidth),
                    0);
            mNationalEmblemImg.setLayoutParams(lp);
        }

        // With the example sizes: (1080 - 756) >> 1 = 162 per side and (1900 - 1223) >> 1 = 338
        // above and below.
        int leftAndRightPlaceholderWidth = (cropSize.getWidth() - cropRectWidth) >> 1;
        int topAndBottomPlaceholderHeight = (cropSize.getHeight() - cropRectHeight) >> 1;

        // 重新计算占位布局大小
        AndroidX.setWidthWithHeight(mLeftPlaceholder, leftAndRightPlaceholderWidth,
                mLeftPlaceholder.getMeasuredHeight());
        AndroidX.setWidthWithHeight(mRightPlaceholder, leftAndRightPlaceholderWidth,
                mLeftPlaceholder.getMeasuredHeight());
        AndroidX.setWidthWithHeight(mTopPlaceholder, mTopPlaceholder.getMeasuredWidth(),
                topAndBottomPlaceholderHeight);
        AndroidX.setWidthWithHeight(mBottomPlaceholder, mTopPlaceholder.getMeasuredWidth(),
                topAndBottomPlaceholderHeight);

        // 重置Cam Tip位置
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mCameraCropHintTv.getLayoutParams();
        // Centers the hint over the left placeholder: a 162-wide placeholder and 200-wide text
        // give 81 - 100 = -19, so the margin can be negative.
        lp.leftMargin = (leftAndRightPlaceholderWidth / 2) - (mCameraCropHintTv.getMeasuredWidth() / 2);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param resId 图片资源id
     */
    public void setNationalEmblemTipDrawable(@DrawableRes int resId) {
        // The tip setters only swap the image; the sizing pass posted from onCreate reads the
        // drawable's intrinsic size once, so a drawable set after that pass is not rescaled.
        mNationalEmblemImg.setImageResource(resId);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param drawable 图片资源
     */
    public void setNationalEmblemTipDrawable(Drawable drawable) {
        mNationalEmblemImg.setImageDrawable(drawable);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param resId 图片资源id
     */
    public void setPortraitFaceTipDrawable(@DrawableRes int resId) {
        mPortraitFaceImg.setImageResource(resId);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param drawable 图片资源
     */
    public void setPortraitFaceTipDrawable(Drawable drawable) {
        mPortraitFaceImg.setImageDrawable(drawable);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param resId 图片资源id
     */
    public void setBankTipDrawable(@DrawableRes int resId) {
        mBankImg.setImageResource(resId);
    }

    /**
     * 按照不同Tips显示不同图片
     *
     * @param drawable 图片资源
     */
    public void setBankTipDrawable(Drawable drawable) {
        mBankImg.setImageDrawable(drawable);
    }

    /**
     * 启用拍照支持
     */
    public void setEnableForCameraPreview() {
        // Enabling adds the surface callback, restarts the preview and starts it; disabling below
        // removes the callback and stops it.
        mCameraPreview.setEnabled(true);
        mCameraPreview.addCallback();
        mCameraPreview.onRestart();
        mCameraPreview.startPreview();
    }

    /**
     * 禁用拍照支持
     */
    public void setDisableForCameraPreview() {
        mCameraPreview.setEnabled(false);
        mCameraPreview.removeCallback();
        mCameraPreview.onStop();
    }

    /**
     * Static accessor the orientation listener uses to reach the root view.
     */
    public static View getRootLayout(EhkOcrCameraAbstractActivity self) {
        return self.mRootLayout;
    }

    /**
     * Default for both the intent extra and saved state; overriding it changes the orientation
     * when neither supplies a value.
     */
    public boolean defaultUseSensorPortrait() {
        return true;
    }

    /**
     * @return 返回裁切框类型，1-身份证正面 2-身份证反面 3-银行卡 4-通用卡证
     */
    public int getTakeFlag() {
        return mTakeFlag;
    }

    /**
     * 安卓自带闪光灯有三种模式即自动、开、关
     *
     * @return 闪光灯模式
     */
    public int getFlashType() {
        return mFlashType;
    }

    /**
     * Log tag for every log call in this class; subclasses may override it.
     */
    public String tag() {
        return EhkOcrCameraAbstractActivity.class.getSimpleName();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called on the UI thread after a successful capture, unless finishing, with the compressed
     * bytes and the final bitmap, which is rotated in portrait mode.
     */
    @Description("压缩后的位图")
    public abstract void onPostCompress(byte[] reqFileBytes, Bitmap bitmapToCompare);

    /**
     * The 100 KB floor is applied where this is read: Math.max(value, 102400), so 50000 becomes
     * 102400.
     */
    @Description("最小为100kb，若小于100kb则设置无效")
    public abstract long getExceptCompressBytesLength();

    /**
     * Opened on the UI thread before capture; onCloseLoadingWindow is then called on the UI thread
     * on success and on failure.
     */
    @Description("开启缓冲窗口")
    public abstract void onOpenLoadingWindow();

    @Description("关闭缓冲窗口")
    public abstract void onCloseLoadingWindow();


    @Override
    public void onClickRestricted(View view) {
        // Tapping the preview focuses only while its surface exists.
        if (view == mCameraPreview && !mCameraPreview.isSurfaceDestroyed()) {
            mCameraPreview.focus();
        } else if (view == mBackBtn || view == mCameraCloseBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view == mCameraFlashBtn) {
            if (AndroidX.hasFlash(this)) {
                // switchFlashLight2 returns the new flash type; lightTypeToImageRes also stores it
                // in mFlashType.
                int lightType = mCameraPreview.switchFlashLight2();
                mCameraFlashBtn.setImageResource(lightTypeToImageRes(lightType));
            } else {
                Toast.makeText(this, R.string.ehk_ocr_no_flash, Toast.LENGTH_SHORT).show();
            }
        } else if (view == mCameraTakeBtn) {
            // The preview is disabled and stopped before capture; a failure or the cancel button
            // re-enables it.
            setDisableForCameraPreview();

            // 裁切的位图坐标
            final float x = mLeftPlaceholder.getMeasuredWidth();
            final float y = mTopPlaceholder.getMeasuredHeight();
            final float right = x + mCameraCropRect.getMeasuredWidth();
            final float bottom = mCameraCropRect.getBottom();
            final float width = (float) mCameraPreview.getMeasuredWidth();
            final float height = (float) mCameraPreview.getMeasuredHeight();
            final float realBottom = mCameraPreview.getBottom();
            final int rotationDegrees = mCameraPreview.getCameraRotationDegrees();

            // Example: x 162 over width 1080 gives left 0.15. In portrait the rotation is root
            // rotation + 90, so 0 gives 90 and 180 gives 270; landscape uses the camera's
            // rotation.
            takePhoto(mUseSensorPortrait ? (int) (mRootLayout.getRotation() + 90f) : rotationDegrees, new RectRatio(x / width, y / height, right / width, bottom / realBottom));
        } else if (view == mCameraResultCancelBtn) {
            // Cancelling from the result screen restarts the preview and restores the capture
            // layout.
            setEnableForCameraPreview();
            setDisplayRootLayout();
        } else if (view == mCameraResultFinishBtn) {
            onClickCompletedBtn();
        }
    }

    @Description("点击完成按钮")
    public abstract void onClickCompletedBtn();

    /**
     * 拍摄照片
     *
     * @param rotationDegrees 拍摄的旋转角度
     * @param ratio           RectRatio(left%, top%, right%, bottom%)
     */
    public void takePhoto(int rotationDegrees, RectRatio ratio) {
        // Without an open camera the screen is cancelled with a hint.
        if (CameraUtils.getCamera() == null) {
            Toast.makeText(this, R.string.ehk_ocr_text_reopen_camera_hint, Toast.LENGTH_LONG)
                    .show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        onOpenLoadingWindow();

        // The image comes from the next preview frame, not a full picture; the one-shot callback
        // is cleared again inside.
        CameraUtils.getCamera().
                setOneShotPreviewCallback((data, camera) -> {
                    Camera.Parameters parameters = camera.getParameters();
                    // 身份证反面
                    if (mTakeFlag == 2) {
                        // 关闭闪光灯
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        mFlashType = 1;
                    }
                    CameraUtils.getCamera().setOneShotPreviewCallback(null);
                    // The preview size is read before stopping, and the raw frame is decoded with
                    // it.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    camera.stopPreview();

                    // 拍照的图片是需要根据角度进行旋转的
                    final FutureTask<Bitmap> future = new FutureTask<>(() -> ImageUtils.rotateBitmap(
                            ImageUtils.getBitmapFromByte(data, size.width, size.height), rotationDegrees));

                    mTaskHandlerLazy.get().post(future);

                    mLoaderHandlerLazy.get().post(() -> {
                        try {
                            Bitmap bitmap = future.get();

                            // Example: a 1920x1080 bitmap with ratio 0.15, 0.1, 0.85, 0.7 gives x
                            // 288, y 108, width 1344, height 648.
                            final AtomicReference<Bitmap> ref = new AtomicReference<>(Bitmap.createBitmap(bitmap, (int) (bitmap.getWidth() * ratio.getLeft()), (int) (bitmap.getHeight() * ratio.getTop()), (int) ((bitmap.getWidth()) * (ratio.getRight() - ratio.getLeft())), (int) ((bitmap.getHeight()) * (ratio.getBottom() - ratio.getTop()))));

                            Bitmap b = ref.get();

                            // The drawable wraps the crop taken before any portrait rotation, and
                            // that is what the result screen shows.
                            final BitmapDrawable d = new BitmapDrawable(getResources(), b);

                            // In portrait mode the crop is rotated 270 degrees and ref now holds
                            // it for compression and onPostCompress.
                            if (mUseSensorPortrait) {
                                final Matrix matrix = new Matrix();
                                matrix.setRotate(270.0f);

                                bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);

                                ref.set(bitmap);
                            }

                            final byte[] reqFileBytes = EhkOcrImageUtil.compressByQuality(ref.get(),
                                    Math.max(getExceptCompressBytesLength(), 102400L));

                            // The loading window closes in every case, but the result views and
                            // onPostCompress are only touched if the activity is not finishing.
                            runOnUiThread(() -> {
                                onCloseLoadingWindow();
                                if (!isFinishing()) {
                                    mCameraCropRectImg.setImageDrawable(d);
                                    setDisplayNextLayout();
                                    onPostCompress(reqFileBytes, ref.get());
                                }
                            });
                        } catch (Exception e) {
                            // On any failure the future is cancelled, the error logged, and the
                            // preview re-enabled on the UI thread.
                            future.cancel(true);

                            Toast.makeText(this, getString(R.string.ehk_ocr_text_try_again_take_photo_hint), Toast.LENGTH_LONG).show();

                            Log.e(this.tag(), "", e);

                            runOnUiThread(() -> {
                                onCloseLoadingWindow();
                                if (!isFinishing()) {
                                    setEnableForCameraPreview();
                                }
                            });
                        }
                    });
                });
    }

    private int lightTypeToImageRes(int lightType) {
        // Stores the type and maps it to an icon: 1 shows auto, 2 shows on, any other value, e.g.
        // 0, shows off.
        this.mFlashType = lightType;
        int res = R.drawable.ehk_ocr_icon_camera_flash_off;
        switch (lightType) {
            // 自动识别
            case 1: {
                res = R.drawable.ehk_ocr_icon_camera_flash_auto;
                break;
            }
            // 开启
            case 2: {
                res = R.drawable.ehk_ocr_icon_camera_flash_on;
                break;
            }
        }
        return res;
    }

    public void setDisplayNextLayout() {
        // Only from the capture controls: shows the result controls, hides the frame and hint,
        // shows the captured image and makes the placeholders opaque; a second call does nothing.
        if (mCameraOptionVs.getDisplayedChild() == 0) {
            mCameraOptionVs.showNext();

            ViewX.invisible(mCameraCropRect, mCameraCropHintTv);
            ViewX.visible(mCameraCropRectImg);

            mLeftPlaceholder.setAlpha(1.0f);
            mRightPlaceholder.setAlpha(1.0f);
            mTopPlaceholder.setAlpha(1.0f);
            mBottomPlaceholder.setAlpha(1.0f);
        }
    }

    public void setDisplayRootLayout() {
        // Reverses setDisplayNextLayout, redraws the flash icon from mFlashType and returns the
        // placeholders to half opacity; does nothing when already on the capture controls.
        if (mCameraOptionVs.getDisplayedChild() != 0) {
            mCameraOptionVs.showPrevious();

            ViewX.visible(mCameraCropRect, mCameraCropHintTv);
            ViewX.invisible(mCameraCropRectImg);

            // 还原按钮状态
            mCameraFlashBtn.setImageResource(lightTypeToImageRes(mFlashType));

            mLeftPlaceholder.setAlpha(0.5f);
            mRightPlaceholder.setAlpha(0.5f);
            mTopPlaceholder.setAlpha(0.5f);
            mBottomPlaceholder.setAlpha(0.5f);
        }
    }
}
