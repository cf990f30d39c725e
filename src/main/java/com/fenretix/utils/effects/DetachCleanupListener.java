/*
 * Carries all the state that one EffectUtils.boot call creates for a single effect, so the overlay
 * view can hold it as one listener object. When the detach callback fires, it passes that state
 * and the detached view to EffectUtils.runDetachCleanup, which removes the overlay, stops the
 * animation and unregisters the activity callbacks. Fields are final and set only in the
 * constructor.
 */
package com.fenretix.utils.effects;

import android.animation.AnimatorSet;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.fenretix.utils.widget.ObserveDetachedFromWindowView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DetachCleanupListener implements ObserveDetachedFromWindowView.OnDetachedFromWindowListener {
    /**
     * EffectUtils.boot passes the same view here and as hostView; cleanup clears the overlay tag
     * on this one and removes the pending build task from hostView.
     */
    public final View targetView;
    public final AtomicReference<View> childViewRef;
    public final AnimatorSet animatorSet;
    public final AtomicBoolean cancelled;
    public final View hostView;
    public final Runnable endAction;
    public final Context context;
    public final Application application;
    public final EffectUtils.ActivityLifecycleCallbacksAdapter lifecycleAdapter;


    public DetachCleanupListener(View targetView, AtomicReference<View> childViewRef, AnimatorSet animatorSet, AtomicBoolean cancelled, View hostView, Runnable endAction, Context context, Application application, EffectUtils.ActivityLifecycleCallbacksAdapter lifecycleAdapter) {
        this.targetView = targetView;
        this.childViewRef = childViewRef;
        this.animatorSet = animatorSet;
        this.cancelled = cancelled;
        this.hostView = hostView;
        this.endAction = endAction;
        this.context = context;
        this.application = application;
        this.lifecycleAdapter = lifecycleAdapter;
    }

    @Override
    public final void onDetachedFromWindow(View child) {
        EffectUtils.runDetachCleanup(targetView, childViewRef, animatorSet, cancelled, hostView, endAction, context, application, lifecycleAdapter, child);
    }
}
