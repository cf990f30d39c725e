/*
 * View helpers for visibility changes that skip views already in the target state, for window
 * coordinates, and for click listeners that drop repeated taps. A throttled listener keeps each
 * view's last accepted click time in a view tag under KEY_LAST_CLICK_TIME. A shared static lock
 * serializes calls into every restricted listener. Visibility and listener changes are handed to
 * AndroidX.runOnUiThread.
 */
package com.fenretix.utils.extentions;

import android.view.View;
import android.widget.Checkable;

import com.fenretix.utils.R;

import java.util.concurrent.locks.ReentrantLock;

public class ViewX {

    /**
     * Default minimum gap between accepted clicks, in milliseconds.
     */
    private static final long INTERVAL_DELAY = 450L;

    /**
     * View.setTag(int, Object) needs a resource id as its key, hence the R.id value.
     */
    private static final int KEY_LAST_CLICK_TIME = R.id.ehk_utils_tag_single_click;

    private static final ReentrantLock mLock = new ReentrantLock();


    /**
     * Applies the listener to each non-null view. A null listener makes this do nothing.
     */
    private static void batchDispose(View[] views, OnClickRestrictedListener listener) {
        if (views == null || views.length == 0) return;
        for (View view : views) {
            if (view != null && listener != null) {
                listener.onClickRestricted(view);
            }
        }
    }

    /**
     * Returns {x, y} for the view's top-left corner within its window.
     */
    public static int[] getLocationInWindow(View view) {
        int[] points = new int[2];
        view.getLocationInWindow(points);
        return points;
    }

    public static void gone(View...views){
        if(views==null || views.length <=0){
            return;
        }
        AndroidX.runOnUiThread(()->{
            for (View view : views) {
                if(view.getVisibility()==View.GONE)continue;
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void invisible(View...views){
        if(views==null || views.length <=0){
            return;
        }
        AndroidX.runOnUiThread(()->{
            for (View view : views) {
                if(view.getVisibility()==View.INVISIBLE)continue;
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * A null listener clears the views' click listeners instead. A click passes only when more
     * than interval milliseconds have passed since this view's last accepted click, and rejected
     * clicks leave the stored time unchanged. Example with 450: after a click accepted at 1000, a
     * tap at 1400 (gap 400) is dropped and a tap at 1460 (gap 460) goes through. A view with no
     * tag counts from 0, so its first click always passes.
     */
    public static void setOnClickRestrictedListener(OnClickRestrictedListener listener, Long clickInterval, View... views) {
        if (views == null) return;
        if (listener == null) {
            batchDispose(views, view -> AndroidX.runOnUiThread(() -> view.setOnClickListener(null)));
            return;
        }
        batchDispose(views, view -> AndroidX.runOnUiThread(() -> view.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            Object tag = v.getTag(KEY_LAST_CLICK_TIME);
            long lastTime = tag instanceof Long ? (Long) tag : 0L;
            long duration = now - lastTime;
            long interval = clickInterval != null ? clickInterval : INTERVAL_DELAY;
            if (duration > interval || v instanceof Checkable) {//CheckBox、RadioButton、Switch 等可选中控件不受点击间隔限制
                v.setTag(KEY_LAST_CLICK_TIME, now);
                mLock.lock();
                try {
                    listener.onClickRestricted(v);
                } finally {
                    mLock.unlock();
                }
            }
        })));
    }

    /**
     * Uses the 450 ms default interval.
     */
    public static void setOnClickRestrictedListener(OnClickRestrictedListener listener, View... views) {
        setOnClickRestrictedListener(listener, INTERVAL_DELAY, views);
    }

    public static void visible(View...views){
        if(views==null || views.length <=0){
            return;
        }
        AndroidX.runOnUiThread(()->{
            for (View view : views) {
                if(view.getVisibility()==View.VISIBLE)continue;
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Calls visible or gone for a single view, depending on the flag.
     */
    public static void visibleOrGone(View view,boolean visible){
        if(visible){
            visible(view);
        }else{
            gone(view);
        }
    }

    public static void visibleOrInvisible(View view,boolean visible){
        if(visible){
            visible(view);
        }else{
            invisible(view);
        }
    }


    public interface OnClickRestrictedListener {

        void onClickRestricted(View v);
    }
}
