/*
 * Shows the live feed of a legacy android.hardware.Camera on a SurfaceView. surfaceCreated opens
 * the camera, picks a preview size close to the screen, applies the rotation and starts preview.
 * surfaceDestroyed and stop halt the preview, and release also frees the camera. A
 * SensorController feeds device angles into onOrientationChanged, which rotates the display in
 * fixed steps, and triggers focus through a listener set in onStart. mUseSensorPortrait switches
 * between portrait and landscape handling and must be set before the surface is created.
 */
package com.fenretix.ocr.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, SensorController.OrientationEventListener {

    private final static String TAG = CameraPreview.class.getSimpleName();

    private boolean mUseSensorPortrait;

    /**
     * Null until surfaceCreated opens a camera, and null again after release; most methods do
     * nothing while it is null.
     */
    private Camera mCamera;
    private AutoFocusManager mAutoFocusManager;
    /**
     * The last rotation given to setDisplayOrientation; it lets unchanged angles be skipped and is
     * reported to frame processing.
     */
    private int mCurrentDegrees = 0;

    private final SurfaceHolder mSurfaceHolder;
    private final SensorController mSensorController;

    private boolean mSurfaceDestroyed;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // All shorter constructors chain here; this four-argument super constructor needs API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
        mSurfaceHolder = getHolder();
        /* 这里接收SurfaceView的回调 */
        mSurfaceHolder.addCallback(this);
        /* 保持屏幕常亮 */
        mSurfaceHolder.setKeepScreenOn(true);
        /* 这里屏幕的类型也就是CameraPreview的类型 */
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mSensorController = new SensorController(context);
        mSensorController.setOrientationEventListener(this);
    }

    /**
     * 根据传入的宽和高来获取合适的预览尺寸
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // Example with w=1920, h=1080 (target 1.778): 640x480 (ratio 1.333) is skipped, 1280x720
        // has height difference 360, and 1920x1080 has 0, so 1920x1080 wins. An empty list yields
        // null.
        final double ASPECT_TOLERANCE = 0.1;
        /**
         * 另外，相机支持的比例不一定等于传入的（w > h)的比例值
         */
        double targetRatio = (double)w / h;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = 999999.0;

        int targetHeight = h;

        /**
         * 在支持的预览尺寸范围内找到跟屏幕尺寸最适合的，
         * 也就是 abs(宽其比例 - 屏幕宽高比例) <= 0.1
         * 且 绝对值(SupportedPreviewSize[i].height - 屏幕高[i]) 为最小值
         */
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict comparison keeps the earlier size when heights tie.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight );
            }
        }

        /**
         * 如果找不到符合要求的，就取最适合的非正方形尺寸
         * 也就是 绝对值(SupportedPreviewSize[i].height - 屏幕高[i]) 为最小值
         */
        if (optimalSize == null) {
            // Reached only if no size matched the ratio; minDiff is still its start value, and
            // square sizes are skipped.
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff
                        && size.width != size.height) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * 根据设备当前朝向设置横屏摄像机的旋转角度
     * @param degrees camera的旋转角度
     */
    private void setCameraDisplayOrientationLandscape(int degrees) {
        setCameraDisplayOrientationLandscape(degrees, false);
    }

    private void setCameraDisplayOrientationLandscape(int degrees, boolean forceSet) {
        // Unchanged angles are skipped unless forced; surfaceCreated forces it because a freshly
        // opened camera must get its rotation.
        if (mCurrentDegrees != degrees || forceSet) {
            mCamera.setDisplayOrientation(degrees);
            mCurrentDegrees = degrees;
        }
    }

    public void addCallback() {
        if (null != mSurfaceHolder) mSurfaceHolder.addCallback(this);
    }

    public void focus() {
        if (mCamera != null) {
            try {
                // Starts one autofocus pass with no result callback; failures are only logged.
                mCamera.autoFocus(null);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * 获取摄像机旋转的角度,用于处理照片或帧画面
     */
    public int getCameraRotationDegrees() {
        return mCurrentDegrees;
    }

    /**
     * 判断SurfaceHolder中的Surface是否已经被销毁
     */
    public boolean isSurfaceDestroyed() {
        return mSurfaceDestroyed;
    }

    public boolean isUseSensorPortrait() {
        return mUseSensorPortrait;
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (mCamera != null && mSurfaceHolder != null) {
            // Portrait: an angle in (170,190) gives 270, and any other angle gives 90. Landscape:
            // (80,100) gives 180, (260,280) gives 0, and other angles keep the current rotation.
            // For example, angle 85 in landscape gives 180.
            int degrees = 90;
            if (mUseSensorPortrait) {
                if (angle > (90 * 2 - 10) && angle < (90 * 2 + 10)) {
                    degrees = 270;
                } else if (angle > -10 && angle < 10) {
                    degrees = 90;
                }
            } else {
                if (angle > (90 - 10) && angle < (90 + 10)) {
                    degrees = 180;
                } else if (angle > (180 + 90 - 10) && angle < (180 + 90 +10)) {
                    degrees = 0;
                } else {
                    return;
                }
            }
            setCameraDisplayOrientationLandscape(degrees);
        }
    }

    /**
     * Calls surfaceCreated directly with the kept holder to reopen the camera without waiting for
     * a new surface callback.
     */
    public void onRestart() {
        onStart();
        surfaceCreated(mSurfaceHolder);
    }

    public void onStart() {
        addCallback();
        if (null != mSensorController) {
            mSensorController.onStart();
            // A new focus listener is set on every start, so sensor-driven focus calls reach this
            // view's camera.
            mSensorController.setCameraFocusListener(new SensorController.CameraFocusListener() {
                @Override
                public void onFocus() {
                    focus();
                }
            });
        }
    }

    public void onStop() {
        if (null != mSensorController) {
            mSensorController.onStop();
        }
    }

    public void release() {
        // stop must run before release because it uses mCamera for stopPreview.
        stop();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void removeCallback() {
        if (null != mSurfaceHolder) mSurfaceHolder.removeCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mSurfaceDestroyed = false;
        mCamera = CameraUtils.openCamera();
        if (null != mCamera) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                // Camera sizes are landscape (width greater than height), so portrait swaps the
                // screen sides, e.g. 1080x1920 becomes 1920x1080, and presets a rotation of 90.
                if (mUseSensorPortrait) {
                    mCurrentDegrees = 90;
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
                Camera.Size optimalSize = getOptimalPreviewSize(sizes, screenWidth, screenHeight);
                // If no size was found, optimalSize is null; the exception is logged and preview
                // never starts.
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                mCamera.setParameters(parameters);

                mCamera.setPreviewDisplay(surfaceHolder);

                // Rotation is applied after the preview display is set and before startPreview.
                setCameraDisplayOrientationLandscape(mCurrentDegrees, true);

                mCamera.startPreview();
                focus();
            } catch (Exception e) {
                Log.e(TAG, "Error setting camera preview", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only stops the preview; the camera stays open until release. The callback is removed, so
        // addCallback or onStart must register it again.
        mSurfaceDestroyed = true;
        // 释放资源
        surfaceHolder.removeCallback(this);
        stop();
    }

    /**
     * Type 0 is off, 1 auto and 2 torch; any other value leaves the flash unchanged.
     */
    public void setFlashLight(@FlashType int type) {
        if (null != mCamera) {
            String flash = "off";
            Camera.Parameters parameters = mCamera.getParameters();
            switch (type) {
                case 0:
                    flash = Camera.Parameters.FLASH_MODE_OFF;
                    break;
                case 1:
                    flash = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
                case 2:
                    flash = Camera.Parameters.FLASH_MODE_TORCH;
                    break;
                default:
                    return;
            }
            parameters.setFlashMode(flash);
            mCamera.setParameters(parameters);
        }
    }

    @SuppressWarnings("deprecation")
    public boolean switchFlashLight() {
        if (null != mCamera) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getFlashMode() == null) return false;
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return true;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
        return false;
    }

    /**
     * Same toggle, but it returns 2 for torch on (matching setFlashLight's type 2) and 0
     * otherwise.
     */
    public int switchFlashLight2() {
        if (null != mCamera) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getFlashMode() == null) return 0;
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return 2;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
        return 0;
    }

    /**
     * Takes effect at the next surfaceCreated for preview size and initial rotation, and at once
     * for sensor-driven rotation.
     */
    public void setUseSensorPortrait(boolean useSensorPortrait) {
        mUseSensorPortrait = useSensorPortrait;
    }

    public void startPreview() {
        if (null != mCamera) mCamera.startPreview();
    }

    public void stop() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping; the camera stays open for
            // startPreview or release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            if (mAutoFocusManager != null) {
                mAutoFocusManager.stop();
                mAutoFocusManager = null;
            }
        }
    }
}
