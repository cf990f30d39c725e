package com.fenretix.sensetime260.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

/**
 * Shows the preview of a SenseCamera. The camera opens once the surface exists and closes with
 * stop, release or the surface.
 */
public class SenseCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraListener {
        void onOpenFailure(Exception e);
    }

    private SenseCamera mCamera;
    private CameraListener mListener;
    private boolean mSurfaceAvailable;

    public SenseCameraPreview(Context context) {
        this(context, null);
    }

    public SenseCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void start(SenseCamera camera, CameraListener listener) {
        if (mCamera != null && mCamera != camera) {
            mCamera.stop();
        }
        mCamera = camera;
        mListener = listener;
        if (mSurfaceAvailable) {
            openCamera();
        }
    }

    public void stop() {
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    public void release() {
        stop();
        mCamera = null;
        mListener = null;
    }

    private void openCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.start(getHolder());
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onOpenFailure(e);
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mSurfaceAvailable = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mSurfaceAvailable = false;
        stop();
    }
}
