package com.fenretix.sdk.wepay.platform.exception;

/**
 * <p>
 * the failure handler to hand failure while some wrong occur.
 * </p>
 *
 */
public interface FailureHandler {

    void handleFailure(Failure failure);

    void renderFailure(Failure failure);

    class BaseFailureHandler implements FailureHandler {

        @Override
        public void handleFailure(Failure failure) {
            // A null failure is ignored and renderFailure is not called.
            if (failure == null) return;

            failure.getAction().getAction().block();
            renderFailure(failure);
        }

        /**
         * No-op by default, so NoopHandler renders nothing.
         */
        @Override
        public void renderFailure(Failure failure) {
            // empty to override for subclass
        }
    }

    class NoopHandler extends BaseFailureHandler {
        /**
         * Stateless, so one shared instance serves every caller.
         */
        public static final NoopHandler INSTANCE = new NoopHandler();
    }
}
