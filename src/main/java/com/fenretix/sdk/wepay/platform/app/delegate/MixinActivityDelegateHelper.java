/*
 * attach builds the delegate list for one activity: it collects the delegate classes from the
 * class hierarchy, creates each one with its no-argument constructor, then fills the injection
 * fields of the activity and of every delegate. After that, the activity calls the onActivity
 * forwarders, and each one calls the same method on every delegate in list order. getDelegate
 * looks a delegate up by interface. Before attach the list is empty, so the forwarders do nothing
 * and getDelegate returns null.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates the delegates named by @WbxMixinActivityDelegate on the activity class and its
 * superclasses, fills the @InjectDelegate fields of @ScanField classes (the activity and the
 * delegates) and forwards each activity callback to every delegate.
 */
public class MixinActivityDelegateHelper {

    /**
     * Holds superclass delegates before subclass ones, with each delegate class at most once; each
     * attach rebuilds it.
     */
    private final List<WbxActivityLifecycleDelegate> mDelegates = new ArrayList<>();

    public void attach(Activity activity) {
        // Clearing first means a second attach replaces the list instead of adding to it.
        mDelegates.clear();
        // Superclass lists come first; a class without the annotation defers to its superclass,
        // and one without append() ends the walk.
        LinkedList<Class<? extends WbxActivityLifecycleDelegate>> delegateClasses = new LinkedList<>();
        // The walk stops at android.app.Activity, so annotations on Activity or its framework
        // ancestors are never read.
        for (Class<?> clazz = activity.getClass(); clazz != null && clazz != Activity.class; clazz = clazz.getSuperclass()) {
            WbxMixinActivityDelegate annotation = clazz.getAnnotation(WbxMixinActivityDelegate.class);
            if (annotation == null) {
                continue;
            }
            Class<? extends WbxActivityLifecycleDelegate>[] value = annotation.value();
            // Walking backwards with addFirst keeps each annotation's own order and puts it ahead
            // of the entries found so far. Example: Sub has (A, B) with append true, and Super has
            // (C, B). From Sub: B gives [B], then A gives [A, B]. From Super: B is already
            // present, then C gives [C, A, B].
            for (int i = value.length - 1; i >= 0; i--) {
                if (!delegateClasses.contains(value[i])) {
                    delegateClasses.addFirst(value[i]);
                }
            }
            if (!annotation.append()) {
                break;
            }
        }
        for (Class<? extends WbxActivityLifecycleDelegate> delegateClass : delegateClasses) {
            try {
                // Each delegate class needs an accessible no-argument constructor; any failure
                // stops attach with IllegalStateException.
                mDelegates.add(delegateClass.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create delegate " + delegateClass.getName(), e);
            }
        }
        // Injection waits until every delegate exists, so a field can receive a delegate listed
        // after its owner.
        injectFields(activity);
        for (WbxActivityLifecycleDelegate delegate : mDelegates) {
            injectFields(delegate);
        }
    }

    private void injectFields(Object target) {
        for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            // ScanField is not declared @Inherited, so each class in the hierarchy needs its own
            // annotation for its declared fields to be scanned.
            if (!clazz.isAnnotationPresent(ScanField.class)) {
                continue;
            }
            for (Field field : clazz.getDeclaredFields()) {
                InjectDelegate inject = field.getAnnotation(InjectDelegate.class);
                if (inject == null) {
                    continue;
                }
                // The lookup needs an exact class match, so the annotation must name the concrete
                // delegate class; a field with no match keeps its current value.
                WbxActivityLifecycleDelegate delegate = findByClass(inject.value());
                if (delegate == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, delegate);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    private WbxActivityLifecycleDelegate findByClass(Class<? extends WbxActivityLifecycleDelegate> delegateClass) {
        for (WbxActivityLifecycleDelegate delegate : mDelegates) {
            // This compares exact classes, unlike getDelegate, which also accepts subclasses and
            // implementations.
            if (delegate.getClass() == delegateClass) {
                return delegate;
            }
        }
        return null;
    }

    /**
     * The mixed-in delegate implementing the given interface, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDelegate(Class<T> clazz) {
        // When several delegates match, the first in list order wins, which is the one declared
        // highest in the activity hierarchy.
        for (WbxActivityLifecycleDelegate delegate : mDelegates) {
            if (clazz.isInstance(delegate)) {
                return (T) delegate;
            }
        }
        return null;
    }

    /**
     * Callbacks loop over a copy, so a delegate that triggers attach during a callback does not
     * cause a ConcurrentModificationException in the running loop.
     */
    private List<WbxActivityLifecycleDelegate> delegates() {
        return new ArrayList<>(mDelegates);
    }

    /**
     * Each forwarder below follows this pattern, calling delegates in list order:
     * superclass-declared delegates before subclass-declared ones.
     */
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityCreated(activity, savedInstanceState);
        }
    }

    public void onActivityStarted(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityStarted(activity);
        }
    }

    public void onActivityResumed(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityResumed(activity);
        }
    }

    public void onActivityPaused(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityPaused(activity);
        }
    }

    public void onActivityStopped(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityStopped(activity);
        }
    }

    public void onActivityDestroyed(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityDestroyed(activity);
        }
    }

    public void onActivityFinish(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityFinish(activity);
        }
    }

    /**
     * Every delegate receives every result; each delegate must check requestCode itself.
     */
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onActivityNewIntent(@NonNull Activity activity, Intent intent) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityNewIntent(activity, intent);
        }
    }

    public void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityRestoreInstanceState(activity, savedInstanceState);
        }
    }

    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivitySaveInstanceState(activity, outState);
        }
    }

    public void onActivityInitView(@NonNull Activity activity) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityInitView(activity);
        }
    }

    public void onActivityInitViewData(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityInitViewData(activity, savedInstanceState);
        }
    }

    /**
     * Only passes the animation arguments on to each delegate; no transition is applied here.
     */
    public void onActivityOverridePendingTransition(@NonNull Activity activity, int enterAnim, int exitAnim) {
        for (WbxActivityLifecycleDelegate delegate : delegates()) {
            delegate.onActivityOverridePendingTransition(activity, enterAnim, exitAnim);
        }
    }
}
