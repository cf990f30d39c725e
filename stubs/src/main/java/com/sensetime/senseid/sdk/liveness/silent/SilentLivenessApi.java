package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.type.ImageProcessRule;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi
 * (not served by any registry here, nor its native engine). Its licence check stays in force and
 * refuses: the vendor's key that would verify a licence file is not here, so init always ends in
 * the listener's onFailure with a licence result code (STID_E_LICENSE_FILE_NOT_FOUND when the file
 * is missing, else STID_E_LICENSE_INVALID), on the main thread, and the engine never starts.
 */
public final class SilentLivenessApi {
    private static OnAdvancedLivenessListener sListener;

    private SilentLivenessApi() {
    }

    public static void init(Context context, String licensePath, String detectionModelPath, String alignmentModelPath,
                            String qualityModelPath, String frameSelectorModelPath, OnAdvancedLivenessListener listener) {
        sListener = listener;
        final ResultCode licence;
        final String detail;
        if (licensePath == null || !new File(licensePath).isFile()) {
            licence = ResultCode.STID_E_LICENSE_FILE_NOT_FOUND;
            detail = "licence file not found: " + licensePath;
        } else {
            licence = ResultCode.STID_E_LICENSE_INVALID;
            detail = "licence not verified: " + licensePath;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // A release before this runs ends the session: nothing is told any more.
            if (sListener == listener && listener != null) {
                listener.onFailure(new LivenessResult(licence, detail, Collections.emptyList()), null);
            }
        });
    }

    /**
     * Only applies to an initialised engine; init never gets that far.
     */
    public static void setImageProcessRule(ImageProcessRule rule) {
    }

    /**
     * Only starts an initialised engine; init never gets that far.
     */
    public static void start() {
    }

    /**
     * Frames only go to a started engine; there is none.
     */
    public static void inputData(byte[] data, PixelFormat format, Size size, Rect crop, boolean frontCamera, int rotation) {
    }

    /**
     * Ends the session: the listener hears nothing more.
     */
    public static void release() {
        sListener = null;
    }
}
