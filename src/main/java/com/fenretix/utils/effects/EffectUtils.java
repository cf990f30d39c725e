/*
 * Plays short overlay effects on a view, such as a red border that fades in repeatedly to flag an
 * error. boot replaces any earlier effect on the same view, then posts a task that builds an
 * ObserveDetachedFromWindowView overlay, gives it a drawable from the supplier, adds it over the
 * view and plays the animators on it together. Two view tags carry state between calls: the
 * current AnimatorSet and the overlay view. One cleanup, reached through DetachCleanupListener,
 * removes the overlay, stops the set and unregisters the activity callbacks. It runs when the set
 * ends or is cancelled, when the hosting activity is destroyed, when the overlay cannot be
 * attached, or through the overlay's registered detach listener.
 */
package com.fenretix.utils.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.utils.R;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Supplier;
import com.fenretix.utils.widget.ObserveDetachedFromWindowView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@Description("targetView必须在外面套上一个RelativeLayout, 便于动画的正确展示")
public class EffectUtils {

    /**
     * Uses two repeats and 350 ms per pass; with a repeat count of two the fade plays three times
     * in all.
     */
    public static void startBorderErrorTip(@NonNull View view) {
        startBorderErrorTip(view, 2, 350);
    }

    public static void startBorderErrorTip(@NonNull View view, int repeatCount, int duration) {
        // The stroke is a sixteenth of the shorter side, capped at 10 px: a 320x48 view gets 48/16
        // = 3, and a 400x200 view gets 12, capped to 10. A view that has not been laid out yet has
        // size 0 and gets a zero-width stroke.
        int strokeWidth = Math.min(Math.min(view.getHeight(), view.getWidth()) / 16, 10);
        startBorderErrorTip(view, strokeWidth, Color.RED, repeatCount, duration);
    }

    public static void startBorderErrorTip(@NonNull View view, int strokeWidth, @ColorInt int strokeColor, int repeatCount, int duration) {
        List<Animator> animators = new ArrayList<>();
        // The animator is created without a target; attachChildViewImpl points it at the overlay
        // once that view exists.
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f);
        animatorAlpha.setRepeatCount(repeatCount);
        animatorAlpha.setDuration(duration);
        animatorAlpha.setInterpolator(new LinearInterpolator());
        animators.add(animatorAlpha);
        // The supplier is only called after the overlay has been attached, so each effect builds a
        // fresh drawable with 10 px rounded corners.
        boot(view, () -> {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(10f);
            gradientDrawable.setStroke(strokeWidth, strokeColor);
            return gradientDrawable;
        }, animators.toArray(new Animator[0]));
    }

    /**
     * Setup here runs synchronously, but the overlay itself is built later by the posted task r.
     * The given animators are retargeted and grouped into a new AnimatorSet.
     */
    public static void boot(@NonNull View view, Supplier<Drawable> supplier, Animator... animators) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Application application = (Application) context.getApplicationContext();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        Object objAnimatorSet = view.getTag(R.id.ehk_utils_tag_effect_animator_set);
        // Cancelling the previous set fires its own cleanup through its listener; a set that has not
        // started yet has its listener notified directly.
        if (objAnimatorSet instanceof AnimatorSet) {
            ((AnimatorSet) objAnimatorSet).cancel();
            // The listener list is copied before iterating because the listener's
            // onAnimationCancel calls removeAllListeners, which would change the list being
            // walked. The null check covers a set whose listeners were already removed.
            ArrayList<Animator.AnimatorListener> previousListeners = ((AnimatorSet) objAnimatorSet).getListeners();
            if (previousListeners != null) {
                for (Animator.AnimatorListener l : new ArrayList<>(previousListeners)) {
                    l.onAnimationCancel((AnimatorSet) objAnimatorSet);
                }
            }
        }
        // A leftover overlay from an earlier effect is torn down by calling its own listener;
        // cleanup clears that listener, so an overlay that was already cleaned up is skipped.
        Object objChildView = view.getTag(R.id.ehk_utils_tag_effect_child_view);
        AtomicReference<View> childViewRef = new AtomicReference<>();
        if (objChildView instanceof ObserveDetachedFromWindowView) {
            ObserveDetachedFromWindowView v = (ObserveDetachedFromWindowView) objChildView;
            ObserveDetachedFromWindowView.OnDetachedFromWindowListener listener = v.getOnDetachedFromWindowListener();
            if (listener != null) {
                listener.onDetachedFromWindow(v);
            }
        }
        // The animation listener and the activity callback are created before the
        // DetachCleanupListener they must call, so they reach it through this reference, which is
        // filled in below before anything can fire.
        AtomicReference<ObserveDetachedFromWindowView.OnDetachedFromWindowListener> listenerRef = new AtomicReference<>();
        AnimatorSet set = new AnimatorSet();
        // Stored on the view so the next boot call on the same view can cancel this set.
        view.setTag(R.id.ehk_utils_tag_effect_animator_set, set);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // A normal end is handled the same way as a cancel.
                onAnimationCancel(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Listeners are removed before cleanup because cleanup calls set.cancel(), which
                // would otherwise call this method again. childViewRef is still null if the
                // overlay was never attached; cleanup accepts a null child.
                animation.removeAllListeners();
                listenerRef.get().onDetachedFromWindow(childViewRef.get());
            }
        });
        // Cleans up when the hosting activity is destroyed
        ActivityLifecycleCallbacksAdapter lifecycleAdapter = new ActivityLifecycleCallbacksAdapter() {

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Only the activity that is the view's context triggers cleanup; destroying any
                // other activity is ignored.
                if (context == activity) {
                    listenerRef.get().onDetachedFromWindow(childViewRef.get());
                }
            }
        };
        // Posting defers building the overlay to the view's message queue. Keeping the Runnable
        // lets cleanup cancel it with removeCallbacks if the effect ends before it runs.
        Runnable r = () -> attachChildView(view, context, listenerRef, childViewRef, supplier, animators, set);
        DetachCleanupListener listenerImpl = new DetachCleanupListener(view, childViewRef, set, cancelled, view, r, context, application, lifecycleAdapter);
        listenerRef.set(listenerImpl);
        // Callbacks are registered only for an Activity context, the same condition cleanup uses
        // to unregister them.
        if (context instanceof Activity) {
            application.registerActivityLifecycleCallbacks(lifecycleAdapter);
        }
        view.post(r);
    }

    private static void attachChildViewImpl(View view, Context context, AtomicReference<ObserveDetachedFromWindowView.OnDetachedFromWindowListener> listenerRef, AtomicReference<View> childViewRef, Supplier<Drawable> supplier, Animator[] animators, AnimatorSet set) {
        Object parent = view;
        // The layout params must be MarginLayoutParams, or this cast throws. The overlay position
        // is the view's position minus its left and top margins: getX() of 24 with a leftMargin of
        // 16 gives x = 8.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float x = view.getX() - params.leftMargin;
        float y = view.getY() - params.topMargin;
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        ObserveDetachedFromWindowView animationView = new ObserveDetachedFromWindowView(context, x, y, listenerRef.get());
        animationView.setClickable(false);
        animationView.setFocusableInTouchMode(false);
        // Tagging the overlay lets a later boot call find it and remove it.
        view.setTag(R.id.ehk_utils_tag_effect_child_view, animationView);
        childViewRef.set(animationView);
        // A ViewGroup target gets the overlay as its own child; any other view has it added to its
        // parent. Either way the overlay takes the view's measured width and height.
        if (!(view instanceof ViewGroup)) {
            ViewParent temp = view.getParent();
            if (temp instanceof ViewGroup) {
                parent = temp;
            }
        }
        if (parent instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) parent;
            v.addView(animationView, w, h);
        }
        // If neither the view nor its parent is a ViewGroup, the overlay was never added, so
        // cleanup runs at once instead of starting the animation.
        if (animationView.getParent() instanceof ViewGroup) {
            animationView.setBackground(supplier.get());
            for (Animator animator : animators) {
                animator.setTarget(animationView);
            }
            set.playTogether(animators);
            set.start();
        } else {
            listenerRef.get().onDetachedFromWindow(animationView);
        }
    }

    public static void attachChildView(View view, Context context, AtomicReference<ObserveDetachedFromWindowView.OnDetachedFromWindowListener> listenerRef, AtomicReference<View> childViewRef, Supplier<Drawable> supplier, Animator[] animators, AnimatorSet set) {
        attachChildViewImpl(view, context, listenerRef, childViewRef, supplier, animators, set);
    }

    /**
     * Called by DetachCleanupListener from outside this class; child is the overlay to remove and
     * may be null.
     */
    public static void runDetachCleanup(View view, AtomicReference<View> childViewRef, AnimatorSet set, AtomicBoolean cancelled, View refView, Runnable r, Context context, Application application, ActivityLifecycleCallbacksAdapter lifecycleAdapter, View child) {
        runDetachCleanupImpl(view, childViewRef, set, cancelled, refView, r, context, application, lifecycleAdapter, child);
    }

    private static void runDetachCleanupImpl(View view, AtomicReference<View> childViewRef, AnimatorSet set, AtomicBoolean cancelled, View refView, Runnable r, Context context, Application application, ActivityLifecycleCallbacksAdapter lifecycleAdapter, View child) {
        // Clearing the tag and then the overlay's listener means a later boot call finds nothing
        // left to clean up.
        view.setTag(R.id.ehk_utils_tag_effect_child_view, null);
        if (childViewRef.get() != null) {
            ((ObserveDetachedFromWindowView) childViewRef.get()).setOnDetachedFromWindowListener(null);
        }
        set.cancel();
        set.removeAllListeners();
        cancelled.set(true);
        // Drops the pending overlay build if it has not run yet, so no overlay appears after
        // cleanup.
        refView.removeCallbacks(r);
        if (child != null) {
            ViewParent parent = child.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                // The index check skips a child that its parent no longer lists; the child is
                // still set to GONE in that case.
                int index = group.indexOfChild(child);
                if (index >= 0) {
                    group.removeViewAt(index);
                }
                child.setVisibility(View.GONE);
            }
        }
        // Unregisters under the same Activity-context condition that boot used to register.
        if (context instanceof Activity) {
            application.unregisterActivityLifecycleCallbacks(lifecycleAdapter);
        }
    }

    /**
     * Gives every lifecycle callback an empty body, so boot's anonymous subclass overrides only
     * onActivityDestroyed. The private constructor limits subclasses to code inside EffectUtils.
     */
    public static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {

        private ActivityLifecycleCallbacksAdapter() {
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }
}
