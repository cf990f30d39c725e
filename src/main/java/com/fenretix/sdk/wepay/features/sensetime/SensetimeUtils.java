package com.fenretix.sdk.wepay.features.sensetime;

import android.app.Activity;

import androidx.annotation.StringRes;

import com.fenretix.sdk.wepay.R;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

/**
 * Result codes of the liveness pages and their texts. Besides Activity.RESULT_OK and
 * RESULT_CANCELED (0) the pages end with 2 (permission missing), 3 (camera or portrait image
 * failed), Integer.MAX_VALUE (the server side failed) or a code converted from the SDK's
 * ResultCode; Integer.MIN_VALUE stands for no SDK result at all.
 */
public final class SensetimeUtils {

    private static final int RESULT_LICENSE = 11;
    private static final int RESULT_MODEL = 12;
    private static final int RESULT_TIMEOUT = 13;
    private static final int RESULT_FAILED = 14;

    private SensetimeUtils() {
    }

    public static int convertResultCode(ResultCode resultCode) {
        if (resultCode == null) {
            return Integer.MIN_VALUE;
        }
        switch (resultCode) {
            case OK:
                return Activity.RESULT_OK;
            case STID_E_LICENSE_INVALID:
            case STID_E_LICENSE_FILE_NOT_FOUND:
            case STID_E_LICENSE_BUNDLE_ID_INVALID:
            case STID_E_LICENSE_EXPIRE:
            case STID_E_LICENSE_VERSION_MISMATCH:
            case STID_E_LICENSE_PLATFORM_NOT_SUPPORTED:
                return RESULT_LICENSE;
            case STID_E_MODEL_INVALID:
            case STID_E_MODEL_FILE_NOT_FOUND:
            case STID_E_MODEL_EXPIRE:
                return RESULT_MODEL;
            case STID_E_TIMEOUT:
                return RESULT_TIMEOUT;
            case STID_E_API_KEY_INVALID:
            case STID_E_SERVER_ACCESS:
            case STID_E_SERVER_TIMEOUT:
                return Integer.MAX_VALUE;
            default:
                return RESULT_FAILED;
        }
    }

    /**
     * The text of a liveness page's result code, or 0 when the code has none (a cancel).
     */
    @StringRes
    public static int resultCodeToStringRes(int resultCode) {
        switch (resultCode) {
            case 2:
                return R.string.wbx_sdk_sensetime_permission_denied;
            case 3:
                return R.string.wbx_sdk_sensetime_portrait_capture_failed;
            case RESULT_LICENSE:
                return R.string.wbx_sdk_sensetime_license_invalid;
            case RESULT_MODEL:
                return R.string.wbx_sdk_sensetime_model_invalid;
            case RESULT_TIMEOUT:
                return R.string.wbx_sdk_sensetime_timeout;
            case RESULT_FAILED:
                return R.string.wbx_sdk_sensetime_failed;
            case Integer.MAX_VALUE:
                return R.string.wbx_sdk_sensetime_server_failed;
            default:
                return 0;
        }
    }
}
