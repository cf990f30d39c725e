/*
 * Presenter base that forwards bundle, business-flow, failure and loading calls to delegates
 * supplied by the view. onCreate first lets the parent set mViewAPI, then copies the view's
 * bundle, failure-handler and controller delegates into private fields. The public wbxBundle and
 * wbxController wrappers are built at construction and read those fields on every call through
 * ObjectX.safeRun, so they reach the view's delegates only once onCreate has run. onCallback
 * differs: it fetches the view's activity delegate at call time.
 */
package com.fenretix.sdk.wepay.features;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.app.HandlerLoading;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.exception.FailureHandler;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer1;
import com.fenretix.utils.function.Consumer2;
import com.fenretix.utils.function.Supplier;

import java.util.Collection;

/**
 * WbxBundleActivityDelegate & HandlerLoading
 */
public abstract class AbstractWbxMixinDelegatePresenter<T extends AbstractWbxMixinDelegateViewApi> extends AbstractWbxPresenter<T> implements HandlerLoading, FailureHandler {

    /**
     * Forwards each bundle call to mBizBundleDelegate. The lambdas read the field when invoked,
     * not when this wrapper is created, so the assignment made later in onCreate is picked up.
     * Value-returning methods pass null as the third safeRun argument.
     */
    public final WbxBundleActivityDelegate wbxBundle = new WbxBundleActivityDelegate() {
        @Override
        public void allowNullEvoke() {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> {
                delegate.allowNullEvoke();
            });
        }

        @Override
        public void bindUpdateBranchEvoke(Consumer1<EvokeCode, EvokeBO> updateEvokeListener) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> {
                delegate.bindUpdateBranchEvoke(updateEvokeListener);
            });
        }

        @Override
        public void bindUpdateCheckoutCounterEvoke(Consumer<EvokeBO> consumer) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> {
                delegate.bindUpdateCheckoutCounterEvoke(consumer);
            });
        }

        @Override
        public void bindUpdateRootEvoke(Consumer<EvokeBO> updateRootEvokeListener) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> {
                delegate.bindUpdateRootEvoke(updateRootEvokeListener);
            });
        }

        @Override
        public EvokeBO getEvoke() {
            return ObjectX.safeRun(mBizBundleDelegate, WbxBundleActivityDelegate::getEvoke, null);
        }

        @Override
        public EvokeCode getOriginEvokeCode() {
            return ObjectX.safeRun(mBizBundleDelegate, WbxBundleActivityDelegate::getOriginEvokeCode, null);
        }

        @Override
        public EvokeCode getEvokeCode() {
            return ObjectX.safeRun(mBizBundleDelegate, WbxBundleActivityDelegate::getEvokeCode, null);
        }

        @Override
        public boolean isAuthItem() {
            return ObjectX.safeRun(mBizBundleDelegate, WbxBundleActivityDelegate::isAuthItem, null);
        }

        @Override
        public void updateCheckoutCounterEvoke(EvokeBO evoke) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> delegate.updateCheckoutCounterEvoke(evoke));
        }

        @Override
        public void updateRootEvoke(EvokeBO evoke) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> delegate.updateRootEvoke(evoke));
        }

        @Override
        public void updateEvoke(EvokeBO evoke) {
            ObjectX.safeRun(mBizBundleDelegate, delegate -> delegate.updateEvoke(evoke));
        }
    };

    /**
     * Forwards business-flow calls to mWbxBizController the same way: bind methods hand the given
     * listener to the underlying controller, and the other methods pass their arguments through
     * unchanged.
     */
    public final WbxControllerActivityDelegate wbxController = new WbxControllerActivityDelegate() {
        @Override
        public void bindDisposeBusinessController(Blocker onDisposeBusinessControllerListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindDisposeBusinessController(onDisposeBusinessControllerListener);
            });
        }

        @Override
        public void bindHasNextBusiness(Supplier<Boolean> onHasNextBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindHasNextBusiness(onHasNextBusinessListener);
            });
        }

        @Override
        public void bindHasPrevBusiness(Supplier<Boolean> onHasPrevBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindHasPrevBusiness(onHasPrevBusinessListener);
            });
        }

        @Override
        public void bindNextBusiness(Blocker onNextBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindNextBusiness(onNextBusinessListener);
            });
        }

        @Override
        public void bindPrevBusiness(Consumer<Boolean> onPrevBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindPrevBusiness(onPrevBusinessListener);
            });
        }

        @Override
        public void bindPushBusiness(Consumer2<Collection<EvokeCode>, EvokeBO, EvokeCode> onPushBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindPushBusiness(onPushBusinessListener);
            });
        }

        @Override
        public void bindRemoveBusiness(Consumer<EvokeCode> onRemoveBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindRemoveBusiness(onRemoveBusinessListener);
            });
        }

        @Override
        public void bindRemoveLeftLinkedQueueWithBusiness(Consumer<EvokeCode> onRemoveLeftLinkedQueueWithBusinessListener) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.bindRemoveLeftLinkedQueueWithBusiness(onRemoveLeftLinkedQueueWithBusinessListener);
            });
        }

        @Override
        public void nextBusiness() {
            ObjectX.safeRun(mWbxBizController, WbxControllerActivityDelegate::nextBusiness);
        }

        @Override
        public void prevBusiness() {
            // The cast fixes which ObjectX.safeRun overload receives the method reference.
            ObjectX.safeRun(mWbxBizController, (Consumer<WbxControllerActivityDelegate>) WbxControllerActivityDelegate::prevBusiness);
        }

        @Override
        public void prevBusiness(boolean remove) {
            // Cast for the same overload choice as the no-argument prevBusiness; remove is
            // captured and passed through unchanged.
            ObjectX.safeRun(mWbxBizController, (Consumer<WbxControllerActivityDelegate>) delegate -> delegate.prevBusiness(remove));
        }

        @Override
        public boolean hasNextBusiness() {
            return ObjectX.safeRun(mWbxBizController, WbxControllerActivityDelegate::hasNextBusiness, null);
        }

        @Override
        public boolean hasPrevBusiness() {
            return ObjectX.safeRun(mWbxBizController, WbxControllerActivityDelegate::hasPrevBusiness, null);
        }

        @Override
        public void disposeBusinessController() {
            ObjectX.safeRun(mWbxBizController, WbxControllerActivityDelegate::disposeBusinessController);
        }

        @Override
        public WbxControllerActivityDelegate pushBusiness(EvokeCode targetPath, EvokeBO evoke) {
            // The four pushBusiness overloads differ only in taking one target path or a
            // collection, with or without targetResPath. Each passes its arguments unchanged.
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.pushBusiness(targetPath, evoke);
            });
            // Returns this wrapper, not the underlying controller, so chained calls keep going
            // through the field lookup instead of holding the delegate directly.
            return this;
        }

        @Override
        public WbxControllerActivityDelegate pushBusiness(EvokeCode targetPath, EvokeBO evoke, EvokeCode targetResPath) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.pushBusiness(targetPath, evoke, targetResPath);
            });
            return this;
        }

        @Override
        public WbxControllerActivityDelegate pushBusiness(Collection<EvokeCode> targetPaths, EvokeBO evoke) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.pushBusiness(targetPaths, evoke);
            });
            return this;
        }

        @Override
        public WbxControllerActivityDelegate pushBusiness(Collection<EvokeCode> targetPaths, EvokeBO evoke, EvokeCode targetResPath) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.pushBusiness(targetPaths, evoke, targetResPath);
            });
            return this;
        }

        @Override
        public WbxControllerActivityDelegate removeBusiness(EvokeCode targetPath) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.removeBusiness(targetPath);
            });
            return this;
        }

        @Override
        public WbxControllerActivityDelegate removeLeftLinkedQueueWithBusiness(EvokeCode targetPath) {
            ObjectX.safeRun(mWbxBizController, delegate -> {
                delegate.removeLeftLinkedQueueWithBusiness(targetPath);
            });
            return this;
        }
    };

    /**
     * These three fields stay null until onCreate assigns them from the view. Because they are
     * private, other code reaches them only through the public wrappers and the forwarding methods
     * below.
     */
    private WbxBundleActivityDelegate mBizBundleDelegate;
    private WbxFailureHandlerActivityDelegate mFailureHandlerDelegate;
    private WbxControllerActivityDelegate mWbxBizController;

    /**
     * This method, handlerLoading, renderFailure and both postShowAlertDialog overloads all go to
     * mFailureHandlerDelegate, so failure display, dialogs and loading state share the one
     * delegate the view supplied.
     */
    @Override
    public void handleFailure(Failure failure) {
        ObjectX.safeRun(mFailureHandlerDelegate, delegate -> delegate.handleFailure(failure));
    }

    @Override
    public void handlerLoading(boolean show) {
        ObjectX.safeRun(mFailureHandlerDelegate, delegate -> delegate.handlerLoading(show));
    }

    public void onCallback(Status status, String error) {
        // Unlike the other forwards, this delegate is fetched from mViewAPI on each call instead
        // of being cached in onCreate. mViewAPI is dereferenced directly, so calling this before
        // onCreate, while it is still null, throws NullPointerException.
        ObjectX.safeRun(mViewAPI.getWbxBizActivityDelegate(), delegate -> delegate.onCallback(status, error));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Must stay first, because the parent's onCreate assigns mViewAPI, which the three lookups
        // below read.
        super.onCreate(savedInstanceState);

        // Cached once per onCreate; if the view later returns different delegates, this presenter
        // keeps forwarding to these.
        mBizBundleDelegate = mViewAPI.getWbxBundle();
        mFailureHandlerDelegate = mViewAPI.getWbxFailureHandler();
        mWbxBizController = mViewAPI.getWbxController();
    }

    public void postShowAlertDialog(CharSequence message, String leftContent, String rightContent) {
        ObjectX.safeRun(mFailureHandlerDelegate, delegate -> delegate.postShowAlertDialog(message, leftContent, rightContent));
    }

    /**
     * Same as the three-argument overload, but also passes rightAction, a callback that receives
     * the Alert2ChooseDialog, to the failure handler.
     */
    public void postShowAlertDialog(CharSequence message, String leftContent, String rightContent, Consumer<Alert2ChooseDialog> rightAction) {
        ObjectX.safeRun(mFailureHandlerDelegate, delegate -> delegate.postShowAlertDialog(message, leftContent, rightContent, rightAction));
    }

    @Override
    public void renderFailure(Failure failure) {
        ObjectX.safeRun(mFailureHandlerDelegate, delegate -> delegate.renderFailure(failure));
    }
}
