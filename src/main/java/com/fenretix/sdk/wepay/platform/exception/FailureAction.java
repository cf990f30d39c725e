/*
 * Pairs a prompt string with a Blocker to run when a failure is handled; BaseFailureHandler calls
 * getAction().block() before renderFailure.
 */
package com.fenretix.sdk.wepay.platform.exception;

import com.fenretix.utils.function.Blocker;

/**
 * <p>
 * the operation what you wanna to do when failure occur.
 * </p>
 *
 */
public final class FailureAction {

    /**
     * This is the shared default used by Failure's shorter constructors. Its Blocker does nothing,
     * so a failure without an explicit action runs no code.
     */
    public static final FailureAction NULL_ACTION = new FailureAction("OOPS");

    private final String mActionPromotion;
    private final Blocker mAction;

    /**
     * The default Blocker is an empty lambda, so getAction never returns null through this
     * constructor.
     */
    public FailureAction(String actionPromotion) {
        this(actionPromotion, () -> {});
    }
    public FailureAction(String actionPromotion, Blocker action) {
        mActionPromotion = actionPromotion;
        mAction = action;
    }

    public Blocker getAction() {
        return mAction;
    }

    public String getActionPromotion() {
        return mActionPromotion;
    }
}
