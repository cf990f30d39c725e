/*
 * Keeps one view's presenters in mPresenters, shared by every method. attach must run first: it
 * empties and refills the list, then injects fields; onCreate and detach forward to it and
 * getPresenterAPI searches it in creation order. detach leaves it empty, so lookups then return
 * null.
 */
package com.fenretix.sdk.wepay.platform.mvp;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the presenters named by the view's @InjectPresenter (on its class and superclasses),
 * binds them to the view and fills the @InjectPresenterFiled fields of the view and of each
 * presenter with the presenter implementing the field's type. Only onCreate and onDestroy are
 * forwarded to the presenters.
 */
public class MVPHelper {

    private final List<BasePresenter> mPresenters = new ArrayList<>();

    public void attach(Object view) {
        mPresenters.clear();
        // Walks from the view's own class up to Object, so presenters listed on a subclass are
        // created before those on its superclasses.
        for (Class<?> clazz = view.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            InjectPresenter annotation = clazz.getAnnotation(InjectPresenter.class);
            if (annotation == null) {
                continue;
            }
            for (Class<? extends BasePresenter> presenterClass : annotation.value()) {
                // Matching by isInstance also skips a listed class that is a supertype of an
                // existing presenter: a subclass listing B over a superclass listing B's parent A
                // creates one B.
                if (getPresenterAPI(presenterClass) != null) {
                    continue;
                }
                try {
                    // Needs an accessible no-argument constructor; any failure is rethrown as
                    // IllegalStateException and stops attach.
                    BasePresenter presenter = presenterClass.getDeclaredConstructor().newInstance();
                    presenter.attachView(view);
                    mPresenters.add(presenter);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create presenter " + presenterClass.getName(), e);
                }
            }
        }
        // Runs after every presenter exists, so a field may receive a presenter listed on any
        // class in the hierarchy.
        injectFields(view);
        for (BasePresenter presenter : mPresenters) {
            injectFields(presenter);
        }
    }

    private void injectFields(Object target) {
        for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (!field.isAnnotationPresent(InjectPresenterFiled.class)) {
                    continue;
                }
                Object presenter = getPresenterAPI(field.getType());
                // A presenter never receives itself; with no match the field keeps its value.
                if (presenter == null || presenter == target) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, presenter);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Iterates over a copy so callbacks that change mPresenters cannot break the loop.
        for (BasePresenter presenter : new ArrayList<>(mPresenters)) {
            presenter.onCreate(savedInstanceState);
        }
    }

    public void detach() {
        for (BasePresenter presenter : new ArrayList<>(mPresenters)) {
            presenter.onDestroy();
        }
        mPresenters.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> T getPresenterAPI(Class<T> presenterAPIType) {
        for (BasePresenter presenter : mPresenters) {
            if (presenterAPIType.isInstance(presenter)) {
                return (T) presenter;
            }
        }
        return null;
    }
}
