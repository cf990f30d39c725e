package com.fenretix.ocr.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Holds the one open back camera. The preview opens it on every surface creation, so an open
 * camera is handed out again instead of being opened twice.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    private static Camera sCamera;

    private CameraUtils() {
    }

    /**
     * Returns the open camera, or opens the first back camera. Returns null when no camera can be
     * opened (none present, or held by another app).
     */
    public static synchronized Camera openCamera() {
        if (sCamera != null) {
            try {
                // A camera released by its user throws here and is replaced by a new one.
                sCamera.getParameters();
                return sCamera;
            } catch (RuntimeException released) {
                sCamera = null;
            }
        }
        try {
            sCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Open camera failed", e);
            sCamera = null;
        }
        return sCamera;
    }

    /**
     * The camera last opened by {@link #openCamera()}, null if none was opened.
     */
    public static synchronized Camera getCamera() {
        return sCamera;
    }
}
