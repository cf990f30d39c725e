package com.fenretix.sdk.wepay.platform.app.delegate;

/**
 * Raised when an activity is asked for a delegate that is not mixed into it.
 */
public class NotFoundDelegateException extends RuntimeException {
    public NotFoundDelegateException(String message) {
        super(message);
    }
}
