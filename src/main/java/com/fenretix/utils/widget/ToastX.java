/*
 * Shows a toast-like text bubble by adding an inflated layout straight to the activity's
 * WindowManager. makeText builds an instance bound to an Activity. show adds the view hidden and,
 * on the main looper, starts a fade, scale and slide-in animation whose start caps the window
 * width and reveals the view; it also schedules cancel. Calling show while already shown updates
 * the existing window instead of adding it again. The instance registers for activity lifecycle
 * callbacks, so destroying its activity runs cancel, which removes the view, the pending timer and
 * the registration.
 */
package com.fenretix.utils.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fenretix.utils.R;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ToastX implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "EHK-ToastX";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Whether the view is currently added to the window manager; show sets it and cancel clears
     * it, each with getAndSet, so the add and the remove happen once per cycle.
     */
    private final AtomicBoolean mAtomicShow = new AtomicBoolean(false);
    @NonNull
    private final View dectorView;
    private final WindowManager windowManager;
    private final Context context;
    private CharSequence text;
    private WindowManager.LayoutParams layoutParams;
    private int duration;
    private TextView mTextView;
    private AnimatorSet animatorSet;
    /**
     * Window location of the view recorded after the first show, compared on later shows to decide
     * whether the relayout is posted or done at once.
     */
    private int[] mLocation = new int[2];

    private ToastX(@NonNull Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        dectorView = LayoutInflater.from(context).inflate(R.layout.ehk_common_toast, null);
        setText(text);
        // Not focusable and not touchable, so input passes through to the activity below; placed
        // at the bottom, 100dp up from the edge.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = (int) AndroidX.dp2px(100.0F);
    }

    private void createAnimator() {
        // A set that is still running is left alone rather than rebuilt and restarted.
        if (animatorSet != null && animatorSet.isStarted()) return;
        ObjectAnimator alpha = ObjectAnimator.ofFloat(dectorView, "alpha", 0f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(dectorView, "scaleX", 0.618f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(dectorView, "scaleY", 0.618f, 1f);
        // Slides up from half the view's measured height to its resting spot while fading in and
        // growing from 61.8% to full size.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(dectorView, "translationY", dectorView.getMeasuredHeight() / 2f, 0);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, translationY, scaleX, scaleY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Listeners are dropped once the run ends or is cancelled, so this set never calls
                // refreshView again.
                if (animation != null) animation.removeAllListeners();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != null) animation.removeAllListeners();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The view stays invisible until the animation begins; here its window width is
                // capped and it is shown.
                refreshView(ToastX.this);
            }
        });
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    /**
     * Resizes the toast window to its content and makes the view visible.
     */
    public static void refreshView(ToastX toastX) {
        toastX.updateView();
    }

    public static ToastX makeText(Activity context, @StringRes int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public static ToastX makeText(Activity context, CharSequence text, int duration) {
        return new ToastX(context, text, duration);
    }

    private void updateView() {
        dectorView.post(() -> {
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
            int measuredWidth = dectorView.getMeasuredWidth();
            // Width is capped at 61.8% of the screen: on a 1080px-wide screen the cap is 667, so
            // content measured at 500 keeps WRAP_CONTENT while content measured at 900 gets width
            // 667.
            int w = (int) Math.min(measuredWidth, maxWidth * 0.618f);
            // Wrap content unless the width had to be limited
            layoutParams.width = w == measuredWidth ? WindowManager.LayoutParams.WRAP_CONTENT : w;
            // Any exception from the update is swallowed, e.g. when cancel removed the view before
            // this posted task ran.
            try {
                windowManager.updateViewLayout(dectorView, layoutParams);
            } catch (Exception ignored) {
            }
        });
        ViewX.visible(dectorView);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (context != null)
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        // Removes the view only if show added it, and clears the flag first so a second cancel
        // skips the removal.
        if (mAtomicShow.getAndSet(false))
            try {
                windowManager.removeViewImmediate(dectorView);
            } catch (final Exception e) {
                Log.w(TAG, e.getMessage());
            }
        if (animatorSet != null)
            animatorSet.cancel();
    }

    public boolean isShow() {
        return mAtomicShow.get();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only the activity passed to makeText ends this toast.
        if (context == activity) cancel();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setText(CharSequence text) {
        this.text = text;
        mTextView = dectorView.findViewById(R.id.tv_text);
        mTextView.setText(text);
    }

    public void show() {
        // A finishing activity gets no toast.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        Application application = (Application) context.getApplicationContext();
        // Unregistering first keeps a single registration when show is called repeatedly.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
        // Drops the auto-cancel timer of an earlier show so the new show gets its full time.
        handler.removeCallbacksAndMessages(null);
        ViewX.invisible(dectorView);
        // Only the first show after a cancel adds the view; adding a view that is already in a
        // WindowManager throws.
        if (!mAtomicShow.getAndSet(true)) {

            windowManager.addView(dectorView, layoutParams);

            // Runs in a later main-loop message after addView returns; the location recorded here
            // is the reference for later shows.
            handler.post(() -> {
                createAnimator();

                int[] point = new int[2];
                dectorView.getLocationInWindow(point);
                mLocation = point;

            });

        } else {

            int[] point = new int[2];
            dectorView.getLocationInWindow(point);

            // When the view's window location has changed since it was recorded, the width reset
            // and capping are posted to the view instead of done at once.
            if (point[0] != mLocation[0] || point[1] != mLocation[1]) {

                dectorView.post(() -> {
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    windowManager.updateViewLayout(dectorView, layoutParams);

                    updateView();
                });

                mLocation = point;

            } else {
                // Same position: the width goes back to WRAP_CONTENT so new text can measure
                // freely, then updateView caps it again.
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                windowManager.updateViewLayout(dectorView, layoutParams);
                updateView();
            }

        }

        // Auto-hide delay: a duration of 0 gives 1500 ms, and any other value, e.g. 1, gives 2500
        // ms.
        handler.postDelayed(this::cancel, duration == 0 ? 1500L : 2500L);
    }

}
