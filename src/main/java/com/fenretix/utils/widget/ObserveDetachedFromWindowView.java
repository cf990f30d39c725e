/*
 * Plain View that tells a listener about its first detach from a window after each attach.
 * onAttachedToWindow clears a flag, and onDetachedFromWindow sets it and hands the listener to
 * ObjectX.safeRun with a callback that passes this view, so repeated detach calls without an
 * attach between them notify once. The listener can be given in a constructor that also places the
 * view at x, y, or set later.
 */
package com.fenretix.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.fenretix.utils.extentions.ObjectX;

public class ObserveDetachedFromWindowView extends View {

    /**
     * True once the listener has been notified for the current attach; every attach resets it to
     * false.
     */
    private boolean isTriggerOnDetachedFromWindowListener;
    private OnDetachedFromWindowListener mOnDetachedFromWindowListener;

    public ObserveDetachedFromWindowView(Context context) {
        super(context);
    }

    public ObserveDetachedFromWindowView(Context context, float x, float y) {
        super(context);
        setX(x);
        setY(y);
    }

    public ObserveDetachedFromWindowView(Context context, float x, float y, OnDetachedFromWindowListener onDetachedFromWindowListener) {
        super(context);
        mOnDetachedFromWindowListener = onDetachedFromWindowListener;
        setX(x);
        setY(y);
    }

    public ObserveDetachedFromWindowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ObserveDetachedFromWindowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ObserveDetachedFromWindowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OnDetachedFromWindowListener getOnDetachedFromWindowListener() {
        return mOnDetachedFromWindowListener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isTriggerOnDetachedFromWindowListener = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Guards against a second notification when detach runs again before a new attach; the
        // flag is set before the callback runs, so a callback that triggers another detach does
        // not notify twice.
        if (!isTriggerOnDetachedFromWindowListener) {
            isTriggerOnDetachedFromWindowListener = true;
            ObjectX.safeRun(mOnDetachedFromWindowListener, l -> l.onDetachedFromWindow(this));
        }
    }

    public void setOnDetachedFromWindowListener(OnDetachedFromWindowListener onDetachedFromWindowListener) {
        mOnDetachedFromWindowListener = onDetachedFromWindowListener;
    }

    public interface OnDetachedFromWindowListener {
        void onDetachedFromWindow(View v);
    }
}
