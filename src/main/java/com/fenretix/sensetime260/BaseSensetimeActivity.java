/*
 * Base activity that runs silent liveness detection on camera preview frames and passes the
 * outcome to subclasses through four abstract callbacks. onCreate copies the license and three
 * model files from assets into files/assets when missing, builds the camera from the subclass
 * builder, and initialises SilentLivenessApi with those paths and one shared listener. The
 * listener's onInitialized starts the API and opens the mStartInputData gate that onPreviewFrame
 * checks; success and the start of the online check close it again. onResume and onPause attach
 * and detach the frame callback, onStart and onStop run the preview, and onDestroy releases both.
 */
package com.fenretix.sensetime260;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fenretix.sensetime260.camera.SenseCamera;
import com.fenretix.sensetime260.camera.SenseCameraPreview;
import com.fenretix.sensetime260.utils.FileUtil;
import com.sensetime.senseid.sdk.liveness.silent.CloudInfo;
import com.sensetime.senseid.sdk.liveness.silent.FaceOcclusion;
import com.sensetime.senseid.sdk.liveness.silent.LivenessResult;
import com.sensetime.senseid.sdk.liveness.silent.OnAdvancedLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;
import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.type.ImageCropRule;
import com.sensetime.senseid.sdk.liveness.silent.type.ImageProcessRule;

import java.io.File;

public abstract class BaseSensetimeActivity extends AppCompatActivity implements Camera.PreviewCallback, SenseCameraPreview.CameraListener {

    /**
     * Manifest meta-data key whose string value, when non-empty, replaces LICENSE_FILE_NAME as the
     * license asset name.
     */
    private static final String LIC_NAME_META_DATA_KEY = "com.fenretix:android-sensetime:lic";

    public static final String LICENSE_FILE_NAME = "SenseID_Liveness_Silent.lic";

    public static final String DETECTION_MODEL_FILE_NAME = "M_Detect_Hunter_SmallFace.model";

    public static final String ALIGNMENT_MODEL_FILE_NAME = "M_Align_occlusion.model";

    public static final String FRAME_SELECTOR_MODEL_FILE_NAME = "M_Liveness_Cnn_half.model";

    /**
     * Frame gate: true only from onInitialized until onSuccess or onOnlineCheckBegin; while false,
     * onPreviewFrame drops every frame.
     */
    private boolean mStartInputData;

    private SenseCamera mSenseCamera;

    /**
     * Static so the anonymous listener can flip the gate on its enclosing activity.
     */
    public static void setStartInputData(BaseSensetimeActivity activity, boolean startInputData) {
        activity.mStartInputData = startInputData;
    }

    /**
     * Falls back to LICENSE_FILE_NAME when meta-data is absent or empty or the package lookup
     * fails; onCreate calls this twice, so both calls must return the same name for the existence
     * check and the copy to hit one file.
     */
    public String getLicenseFileName() {
        String licName = LICENSE_FILE_NAME;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String licNameMetaData = appInfo.metaData != null ? appInfo.metaData.getString(LIC_NAME_META_DATA_KEY) : null;
            if (!TextUtils.isEmpty(licNameMetaData)) {
                licName = licNameMetaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return licName;
    }

    private final OnAdvancedLivenessListener mLivenessListener = new OnAdvancedLivenessListener() {
        // Time of the last forwarded status in elapsedRealtime milliseconds; it starts at 0, so
        // the first update passes.
        private long lastStatusUpdateTime;

        @Override
        public void onFailure(LivenessResult livenessResult, CloudInfo cloudInfo) {
            BaseSensetimeActivity.this.onSensetimeFailure(livenessResult, cloudInfo);
        }

        @Override
        public void onSuccess(LivenessResult livenessResult, CloudInfo cloudInfo) {
            // The gate is closed before the subclass sees the result, so frames arriving
            // afterwards are not fed to the API.
            setStartInputData(BaseSensetimeActivity.this, false);
            BaseSensetimeActivity.this.onSensetimeSuccess(livenessResult, cloudInfo);
        }

        @Override
        public void onFaceStatusChanged(int faceStatus, FaceOcclusion faceOcclusion, int leftQuota, int rightQuota) {
            // Non-zero statuses are throttled to one per 300 ms: one arriving 120 ms after the
            // last forwarded update is dropped, while status 0 always passes and resets the timer.
            if (SystemClock.elapsedRealtime() - lastStatusUpdateTime < 300 && faceStatus != 0) {
                return;
            }
            BaseSensetimeActivity.this.onSensetimeFaceStatusChanged(faceStatus, faceOcclusion, leftQuota, rightQuota);
            lastStatusUpdateTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onOnlineCheckBegin() {
            setStartInputData(BaseSensetimeActivity.this, false);
            BaseSensetimeActivity.this.onSensetimeOnlineCheckBegin();
        }

        @Override
        public void onInitialized() {
            // Order matters here: the process rule is set before start(), and the gate opens only
            // after start(), so inputData is never called on an unstarted API.
            ImageProcessRule rule = new ImageProcessRule.Configure().setImageCropRule(new ImageCropRule(2f, 1.2f)
                    .setOffsetX(0)
                    .setOffsetY(-40)
                    .setCrop(true)
            ).build();
            SilentLivenessApi.setImageProcessRule(rule);
            SilentLivenessApi.start();
            setStartInputData(BaseSensetimeActivity.this, true);
        }
    };

    /**
     * Called once in onCreate, before SilentLivenessApi.init, to build mSenseCamera.
     */
    public abstract SenseCamera.Builder getSenseCameraBuilder();

    /**
     * Called on each onStart, onStop and onDestroy, so those calls act on whatever instance it
     * returns each time.
     */
    public abstract SenseCameraPreview getSenseCameraPreview();

    public boolean isStartInputData() {
        return mStartInputData;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Files are copied only when absent, so an existing copy is kept across launches, and the
        // API receives real file paths rather than asset names.
        File assetsDir = new File(getFilesDir(), "assets");
        File license = new File(assetsDir, getLicenseFileName());
        if (!license.exists()) {
            FileUtil.copyAssetsToFile(this, getLicenseFileName(), license.getPath());
        }
        File detectionModel = new File(assetsDir, DETECTION_MODEL_FILE_NAME);
        if (!detectionModel.exists()) {
            FileUtil.copyAssetsToFile(this, DETECTION_MODEL_FILE_NAME, detectionModel.getPath());
        }
        File alignmentModel = new File(assetsDir, ALIGNMENT_MODEL_FILE_NAME);
        if (!alignmentModel.exists()) {
            FileUtil.copyAssetsToFile(this, ALIGNMENT_MODEL_FILE_NAME, alignmentModel.getPath());
        }
        File frameSelectorModel = new File(assetsDir, FRAME_SELECTOR_MODEL_FILE_NAME);
        if (!frameSelectorModel.exists()) {
            FileUtil.copyAssetsToFile(this, FRAME_SELECTOR_MODEL_FILE_NAME, frameSelectorModel.getPath());
        }

        // Built before onStart, which hands it to the preview.
        mSenseCamera = getSenseCameraBuilder().build();

        // Initialisation finishes in the listener's onInitialized; until then the gate stays false
        // and preview frames are ignored.
        SilentLivenessApi.init(this, license.getAbsolutePath(), detectionModel.getAbsolutePath(), alignmentModel.getAbsolutePath(),
                null, frameSelectorModel.getAbsolutePath(), mLivenessListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getSenseCameraPreview().release();
        // The frame callback was detached in onPause, so no preview frame reaches the API after
        // release. Released here rather than in onPause, as only onCreate initialises it.
        SilentLivenessApi.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null is passed to detach this activity as frame receiver while paused; onResume
        // reattaches it.
        if (mSenseCamera != null) {
            mSenseCamera.setOnPreviewFrameCallback(null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The whole preview is passed as the region: a 640x480 preview gives Size(640, 480) and
        // Rect(0, 0, 640, 480), sent as NV21 with the camera's current rotation.
        if (isStartInputData() && !isFinishing() && mSenseCamera != null) {
            int previewSizeWidth = mSenseCamera.getPreviewSize().getWidth();
            int previewSizeHeight = mSenseCamera.getPreviewSize().getHeight();
            SilentLivenessApi.inputData(data, PixelFormat.NV21, new Size(previewSizeWidth, previewSizeHeight), new Rect(0, 0, previewSizeWidth, previewSizeHeight), true, mSenseCamera.getRotationDegrees());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSenseCamera != null) {
            mSenseCamera.setOnPreviewFrameCallback(this);
        }
    }

    public abstract void onSensetimeFaceStatusChanged(int faceStatus, FaceOcclusion faceOcclusion, int leftQuota, int rightQuota);

    public abstract void onSensetimeFailure(LivenessResult livenessResult, CloudInfo cloudInfo);

    public abstract void onSensetimeSuccess(LivenessResult livenessResult, CloudInfo cloudInfo);

    public abstract void onSensetimeOnlineCheckBegin();

    @Override
    public void onStart() {
        super.onStart();
        startSenseCameraPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        getSenseCameraPreview().stop();
    }

    /**
     * Passes this activity as camera listener, and is public so subclasses can restart the preview
     * outside onStart.
     */
    public void startSenseCameraPreview() {
        getSenseCameraPreview().start(mSenseCamera, this);
    }

    static {
        // A link failure is only printed; the class still loads.
        try {
            System.loadLibrary("silent_liveness_fortified");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
