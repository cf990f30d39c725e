package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode
 * (not served by any registry here): the result codes the app maps.
 */
public enum ResultCode {
    OK,
    STID_E_LICENSE_INVALID,
    STID_E_LICENSE_FILE_NOT_FOUND,
    STID_E_LICENSE_BUNDLE_ID_INVALID,
    STID_E_LICENSE_EXPIRE,
    STID_E_LICENSE_VERSION_MISMATCH,
    STID_E_LICENSE_PLATFORM_NOT_SUPPORTED,
    STID_E_MODEL_INVALID,
    STID_E_MODEL_FILE_NOT_FOUND,
    STID_E_MODEL_EXPIRE,
    STID_E_INVALID_ARGUMENT,
    STID_E_TIMEOUT,
    STID_E_API_KEY_INVALID,
    STID_E_SERVER_ACCESS,
    STID_E_SERVER_TIMEOUT,
    STID_E_CALL_API_IN_WRONG_STATE,
    STID_E_FAILED
}
