package com.fenretix.sdk.wepay.network;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A refusal by the wallet server, or a failed check of its answer: the result code and the text
 * fields (cause, errorMessage, error, message) that explain it.
 */
public class WbxResultException extends Exception {

    private static final String[] MESSAGE_KEYS = {"cause", "errorMessage", "error", "message"};

    private final String errorCode;
    private final Map<String, String> fields;

    public WbxResultException(String errorCode, Map<String, String> fields) {
        this.errorCode = errorCode;
        this.fields = fields == null ? Collections.<String, String>emptyMap() : new HashMap<>(fields);
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The first non-empty of cause, errorMessage, error and message; empty when there is none.
     */
    @Override
    public String getMessage() {
        for (String key : MESSAGE_KEYS) {
            String value = fields.get(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return "WbxResultException{errorCode=" + errorCode + ", fields=" + fields + "}";
    }
}
