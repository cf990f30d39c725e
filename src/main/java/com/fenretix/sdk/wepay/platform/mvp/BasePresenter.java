package com.fenretix.sdk.wepay.platform.mvp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Base of every presenter. MVPHelper creates it for a view (an Activity or a Fragment), which it
 * holds weakly; the view is also the presenter's view API.
 */
public class BasePresenter {

    private Reference<Object> mViewRef = new WeakReference<>(null);

    final void attachView(Object view) {
        mViewRef = new WeakReference<>(view);
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    public Object getViewAPI() {
        return mViewRef.get();
    }

    /**
     * The hosting Activity: the view itself, or the activity of a fragment view. WePayApi reads
     * this method reflectively from this class.
     */
    public Context getContext() {
        Object view = mViewRef.get();
        if (view instanceof Activity) {
            return (Activity) view;
        }
        if (view instanceof Fragment) {
            return ((Fragment) view).getActivity();
        }
        return null;
    }

    public Context getApplicationContext() {
        Context context = getContext();
        return context == null ? null : context.getApplicationContext();
    }

    /**
     * True once the view is gone or its activity is finishing.
     */
    public boolean isFinishing() {
        Context context = getContext();
        return !(context instanceof Activity) || ((Activity) context).isFinishing();
    }
}
