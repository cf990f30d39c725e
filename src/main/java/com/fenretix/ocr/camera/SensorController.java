package com.fenretix.ocr.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while started. It reports the device angle (0-359, as the screen
 * turns clockwise) and asks for a refocus once the device comes to rest after being moved.
 */
public class SensorController implements SensorEventListener {

    public interface OrientationEventListener {
        void onOrientationChanged(int angle);
    }

    public interface CameraFocusListener {
        void onFocus();
    }

    /**
     * A change of more than this (m/s²) on any axis between two readings counts as moving.
     */
    private static final float MOVE_THRESHOLD = 1.4f;
    /**
     * Readings closer together than this in time are skipped.
     */
    private static final long SAMPLE_INTERVAL_MS = 100;
    /**
     * At least this long passes between two focus requests.
     */
    private static final long FOCUS_INTERVAL_MS = 1000;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;

    private OrientationEventListener mOrientationEventListener;
    private CameraFocusListener mCameraFocusListener;

    private boolean mStarted;
    private boolean mMoving;
    private boolean mHasLast;
    private float mLastX, mLastY, mLastZ;
    private long mLastSampleTime;
    private long mLastFocusTime;

    public SensorController(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void setOrientationEventListener(OrientationEventListener listener) {
        mOrientationEventListener = listener;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        mCameraFocusListener = listener;
    }

    public void onStart() {
        if (mStarted || mSensor == null) {
            return;
        }
        mHasLast = false;
        mMoving = false;
        mStarted = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onStop() {
        if (mStarted) {
            mSensorManager.unregisterListener(this, mSensor);
            mStarted = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        dispatchOrientation(x, y, z);

        long now = System.currentTimeMillis();
        if (now - mLastSampleTime < SAMPLE_INTERVAL_MS) {
            return;
        }
        mLastSampleTime = now;
        if (mHasLast) {
            boolean moved = Math.abs(x - mLastX) > MOVE_THRESHOLD
                    || Math.abs(y - mLastY) > MOVE_THRESHOLD
                    || Math.abs(z - mLastZ) > MOVE_THRESHOLD;
            if (moved) {
                mMoving = true;
            } else if (mMoving && now - mLastFocusTime > FOCUS_INTERVAL_MS) {
                // The device has settled after moving: the picture changed, so focus again.
                mMoving = false;
                mLastFocusTime = now;
                if (mCameraFocusListener != null) {
                    mCameraFocusListener.onFocus();
                }
            }
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mHasLast = true;
    }

    /**
     * Gravity in the screen plane gives the angle; a device lying nearly flat reports none.
     */
    private void dispatchOrientation(float x, float y, float z) {
        if (mOrientationEventListener == null) {
            return;
        }
        float gx = -x;
        float gy = -y;
        float gz = -z;
        if ((gx * gx + gy * gy) * 4 < gz * gz) {
            return;
        }
        int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-gy, gx)));
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        mOrientationEventListener.onOrientationChanged(angle);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
