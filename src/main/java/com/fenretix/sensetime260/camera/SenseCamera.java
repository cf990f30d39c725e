package com.fenretix.sensetime260.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A camera (android.hardware.Camera) giving NV21 preview frames of about the requested size.
 * SenseCameraPreview opens it on its surface and closes it again.
 */
public class SenseCamera {

    private final Context mContext;
    private final int mFacing;
    private final int mRequestedPreviewWidth;
    private final int mRequestedPreviewHeight;

    private Camera mCamera;
    private Size mPreviewSize;
    private int mRotationDegrees;
    private Camera.PreviewCallback mPreviewCallback;

    private SenseCamera(Builder builder) {
        mContext = builder.mContext;
        mFacing = builder.mFacing;
        mRequestedPreviewWidth = builder.mRequestedPreviewWidth;
        mRequestedPreviewHeight = builder.mRequestedPreviewHeight;
    }

    /**
     * The size of the frames the preview delivers; the requested size until the camera is open.
     */
    public Size getPreviewSize() {
        return mPreviewSize != null ? mPreviewSize : new Size(mRequestedPreviewWidth, mRequestedPreviewHeight);
    }

    /**
     * Clockwise rotation that turns a frame upright on the current display.
     */
    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    /**
     * A null callback stops the frames.
     */
    public synchronized void setOnPreviewFrameCallback(Camera.PreviewCallback callback) {
        mPreviewCallback = callback;
        if (mCamera != null) {
            mCamera.setPreviewCallback(callback);
        }
    }

    synchronized void start(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera with facing " + mFacing);
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + cameraId + " cannot be opened", e);
        }
        if (camera == null) {
            throw new IOException("Camera " + cameraId + " cannot be opened");
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (best == null || distance(size) < distance(best)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                mPreviewSize = new Size(best.width, best.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);

            int displayDegrees = displayRotationDegrees();
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mRotationDegrees = (info.orientation + displayDegrees) % 360;
                camera.setDisplayOrientation((360 - mRotationDegrees) % 360);
            } else {
                mRotationDegrees = (info.orientation - displayDegrees + 360) % 360;
                camera.setDisplayOrientation(mRotationDegrees);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(mPreviewCallback);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            camera.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        mCamera = camera;
    }

    synchronized void stop() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
    }

    private int displayRotationDegrees() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        private int mRequestedPreviewWidth = 640;
        private int mRequestedPreviewHeight = 480;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * A Camera.CameraInfo facing: 0 back, 1 front.
         */
        public Builder setFacing(int facing) {
            mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mRequestedPreviewWidth = width;
            mRequestedPreviewHeight = height;
            return this;
        }

        public SenseCamera build() {
            return new SenseCamera(this);
        }
    }
}
