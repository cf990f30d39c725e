/*
 * Implements the business-chain delegate as a set of callback slots that the page's controller
 * fills through the bind methods and the page triggers through the action and query methods. Every
 * pushBusiness overload funnels into the three-argument collection form. A single start point is
 * wrapped in a one-element list, and when no relation key is given the current EvokeCode from the
 * injected bundle delegate is used. On destruction the action listeners are dropped so the
 * finished page keeps no reference to the controller's callbacks.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer2;
import com.fenretix.utils.function.Supplier;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

@ScanField
public class WbxControllerActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WbxControllerActivityDelegate {

    /**
     * Read only by the pushBusiness overloads that take no explicit relation key, which use its
     * current EvokeCode as the default.
     */
    @InjectDelegate(WbxBundleActivityDelegateImpl.class)
    private WbxBundleActivityDelegate mWbxBundle;

    private Supplier<Boolean> onHasNextBusinessListener;
    private Blocker onNextBusinessListener;
    private Blocker onDisposeBusinessControllerListener;
    private Supplier<Boolean> onHasPrevBusinessListener;
    private Consumer<Boolean> onPrevBusinessListener;
    private Consumer<EvokeCode> onRemoveBusinessListener;
    private Consumer<EvokeCode> onRemoveLeftLinkedQueueWithBusinessListener;
    private Consumer2<Collection<EvokeCode>, EvokeBO, EvokeCode> onPushBusinessListener;

    @Override
    public void bindDisposeBusinessController(Blocker onDisposeBusinessControllerListener) {
        this.onDisposeBusinessControllerListener = onDisposeBusinessControllerListener;
    }

    @Override
    public void bindHasNextBusiness(Supplier<Boolean> onHasNextBusinessListener) {
        this.onHasNextBusinessListener = onHasNextBusinessListener;
    }

    @Override
    public void bindHasPrevBusiness(Supplier<Boolean> onHasPrevBusinessListener) {
        this.onHasPrevBusinessListener = onHasPrevBusinessListener;
    }

    @Override
    public void bindNextBusiness(Blocker onNextBusinessListener) {
        this.onNextBusinessListener = onNextBusinessListener;
    }

    @Override
    public void bindPrevBusiness(Consumer<Boolean> onPrevBusinessListener) {
        this.onPrevBusinessListener = onPrevBusinessListener;
    }

    @Override
    public void bindPushBusiness(Consumer2<Collection<EvokeCode>, EvokeBO, EvokeCode> onPushBusinessListener) {
        this.onPushBusinessListener = onPushBusinessListener;
    }

    @Override
    public void bindRemoveBusiness(Consumer<EvokeCode> onRemoveBusinessListener) {
        this.onRemoveBusinessListener = onRemoveBusinessListener;
    }

    @Override
    public void bindRemoveLeftLinkedQueueWithBusiness(Consumer<EvokeCode> onRemoveLeftLinkedQueueWithBusinessListener) {
        this.onRemoveLeftLinkedQueueWithBusinessListener = onRemoveLeftLinkedQueueWithBusinessListener;
    }

    @Override
    public void disposeBusinessController() {
        // Blocker::block runs the bound disposal with no arguments and no result.
        ObjectX.safeRun(onDisposeBusinessControllerListener, Blocker::block);
    }

    @Override
    public boolean hasNextBusiness() {
        // Passes Boolean.FALSE to ObjectX.safeRun together with Supplier::get; the bound
        // supplier's Boolean answer is unboxed into the primitive return.
        return ObjectX.safeRun(onHasNextBusinessListener, Supplier::get, Boolean.FALSE);
    }

    @Override
    public boolean hasPrevBusiness() {
        return ObjectX.safeRun(onHasPrevBusinessListener, Supplier::get, Boolean.FALSE);
    }

    @Override
    public void nextBusiness() {
        ObjectX.safeRun(onNextBusinessListener, Blocker::block);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
        this.onPushBusinessListener = null;
        this.onNextBusinessListener = null;
        this.onPrevBusinessListener = null;
        this.onRemoveBusinessListener = null;
        this.onRemoveLeftLinkedQueueWithBusinessListener = null;
        this.onDisposeBusinessControllerListener = null;
    }

    @Override
    public void prevBusiness() {
        // The no-argument form always asks for a reset by passing true.
        ObjectX.safeRun(onPrevBusinessListener, consumer -> consumer.accept(true));
    }

    @Override
    public void prevBusiness(boolean isResetPrev) {
        ObjectX.safeRun(onPrevBusinessListener, consumer -> consumer.accept(isResetPrev));
    }

    @Override
    public WbxControllerActivityDelegate pushBusiness(EvokeCode startPoint, EvokeBO biz) {
        // Example: pushBusiness(A, biz) on a page whose current code is C becomes
        // pushBusiness([A], biz, C), a one-element LinkedList with C as the relation key.
        return this.pushBusiness(new LinkedList<>(Collections.singletonList(startPoint)), biz, mWbxBundle.getEvokeCode());
    }

    @Override
    public WbxControllerActivityDelegate pushBusiness(
            EvokeCode startPoint, EvokeBO biz, EvokeCode relationEvokeKey) {
        // Collections.singletonList is immutable, so copying it into a LinkedList hands the
        // listener a modifiable collection.
        return this.pushBusiness(new LinkedList<>(Collections.singletonList(startPoint)), biz, relationEvokeKey);
    }

    @Override
    public WbxControllerActivityDelegate pushBusiness(Collection<EvokeCode> startPoints, EvokeBO biz) {
        return this.pushBusiness(startPoints, biz, mWbxBundle.getEvokeCode());
    }

    @Override
    public WbxControllerActivityDelegate pushBusiness(
            Collection<EvokeCode> startPoints, EvokeBO biz, EvokeCode relationEvokeKey) {
        // Unlike the other actions, this checks for null directly; with no listener bound the push
        // is dropped and the delegate is still returned.
        if (onPushBusinessListener != null) {
            onPushBusinessListener.accept(startPoints, biz, relationEvokeKey);
        }
        return this;
    }

    @Override
    public WbxControllerActivityDelegate removeBusiness(EvokeCode evokeKey) {
        // Returns this whether or not a listener was bound, so a chain such as
        // pushBusiness(...).removeBusiness(...) continues either way.
        ObjectX.safeRun(onRemoveBusinessListener, consumer -> consumer.accept(evokeKey));
        return this;
    }

    @Override
    public WbxControllerActivityDelegate removeLeftLinkedQueueWithBusiness(EvokeCode evokeKey) {
        ObjectX.safeRun(
                onRemoveLeftLinkedQueueWithBusinessListener, consumer -> consumer.accept(evokeKey));
        return this;
    }
}
