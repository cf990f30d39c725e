/*
 * Abstract base for failure results, each carrying a Status, a cause message and a FailureAction.
 * The nested subclasses fix the status to FAIL and take their message from a preset Chinese
 * string, a server response, a VolleyError or a WbxResultException.
 * FailureHandler.BaseFailureHandler consumes a failure by running its action's Blocker and then
 * calling renderFailure.
 */
package com.fenretix.sdk.wepay.platform.exception;

import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.network.WbxResultException;
import com.fenretix.utils.extentions.StringX;
import com.android.volley.VolleyError;

/**
 * <p>
 * the failure which you wanna notify that is occur some wrong.
 * Usually use in notify that the use cases emitter point out the result is errored status.
 * </p>
 *
 */
public abstract class Failure {

    private final Status mStatus;
    private final String mCause;
    private final FailureAction mAction;

    /**
     * The shorter constructors chain downward, defaulting the cause to "" and the action to the
     * shared FailureAction.NULL_ACTION, so neither getter returns null through them.
     */
    public Failure(Status status) {
        this(status, "");
    }

    public Failure(Status status, String cause) {
        this(status, cause, FailureAction.NULL_ACTION);
    }

    public Failure(Status status, String cause, FailureAction action) {
        mStatus = status;
        mCause = cause;
        mAction = action;
    }

    public FailureAction getAction() {
        return mAction;
    }

    public String getCause() {
        return mCause;
    }

    /**
     * The constructor is private, so the only instance is the one held by Helper, and callers can
     * compare against it by reference.
     */
    public static class NullFailure extends Failure {

        private NullFailure() {
            super(Status.FAIL);
        }

        public static NullFailure getInstance() {
            return Helper.getInstance();
        }

        public static final class Helper {

            /**
             * The JVM creates this instance the first time Helper is initialised, which happens on
             * the first getInstance call.
             */
            private static final NullFailure INSTANCE = new NullFailure();

            private Helper() {}

            public static NullFailure getInstance() {
                return INSTANCE;
            }
        }
    }

    public static class UnknownError extends Failure {

        public UnknownError(String cause) {
            super(Status.FAIL, cause);
        }
    }

    /**
     * The server's code is kept apart from its message; the message becomes the cause.
     */
    public static class ServerError extends Failure {

        private final String mCode;

        public ServerError(String code, String message) {
            super(Status.FAIL, message);
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }

    /**
     * The original VolleyError is kept so callers can inspect the HTTP response, while the message
     * serves as the cause.
     */
    public static class HttpStatusError extends Failure {

        private final VolleyError mVolleyError;

        public HttpStatusError(VolleyError volleyError, String message) {
            super(Status.FAIL, message);
            mVolleyError = volleyError;
        }

        public VolleyError getVolleyError() {
            return mVolleyError;
        }
    }

    public static class WbxResultError extends Failure {

        private final String errorCode;

        public WbxResultError(WbxResultException exception) {
            super(Status.FAIL, StringX.orEmpty(exception.getMessage()));
            errorCode = exception.getErrorCode();
        }

        public String getErrorCode() {
            return errorCode;
        }

        /**
         * The code is converted on every call. Unknown or null codes give NONE, so callers can
         * call isCertError on the result without a null check.
         */
        public ErrorCode getErrorEnum() {
            return ErrorCode.toEnum(errorCode);
        }
    }

    /**
     * The no-argument form supplies a preset "network not connected" message.
     */
    public static class NetworkConnectionError extends Failure {

        public NetworkConnectionError() {
            super(Status.FAIL, "网络未连接，请连接网络后重试");
        }

        public NetworkConnectionError(String message) {
            super(Status.FAIL, message);
        }
    }

    public static class FetchPrivateKeyError extends Failure {

        public FetchPrivateKeyError() {
            super(Status.FAIL, "获取密钥失败");
        }
    }
    public static class SavePrivateKeyPathError extends Failure {

        public SavePrivateKeyPathError() {
            super(Status.FAIL, "存储密钥失败");
        }
    }

    public static class CreatePrivateKeyFileError extends Failure {

        public CreatePrivateKeyFileError() {
            super(Status.FAIL, "生成密钥文件失败");
        }
    }
    public static class NotFoundPrivateKeyError extends Failure {

        public NotFoundPrivateKeyError() {
            super(Status.FAIL, "未找到钱包密钥");
        }
    }

    public static class NotFoundWalletIdError extends Failure {

        public NotFoundWalletIdError() {
            super(Status.FAIL, "未找到钱包ID");
        }
    }
    public static class NotFoundMerchantIdError extends Failure {

        public NotFoundMerchantIdError() {
            super(Status.FAIL, "未找到商户ID");
        }
    }
    public static class NotFoundBusinessIDError extends Failure {

        public NotFoundBusinessIDError() {
            super(Status.FAIL, "未找到相关业务");
        }
    }


    public static class NetworkFailure extends Failure {

        public NetworkFailure(String message) {
            super(Status.FAIL, message, FailureAction.NULL_ACTION);
        }

        /**
         * Unlike the other subclasses, this constructor lets the caller supply the action that the
         * handler runs.
         */
        public NetworkFailure(String cause, FailureAction action) {
            super(Status.FAIL, cause, action);
        }
    }

    public Status getStatus() {
        return mStatus;
    }
}
