/*
 * Makes an activity window draw under a transparent status bar and fades the decor view background
 * from transparent to a shadow color. onActivityCreated stores the activity, sets the window flags
 * and starts a delayed ARGB animator. Finishing and exit transitions reset the background to
 * transparent, and onActivityDestroyed cancels the animator and drops the activity.
 * getDecorViewBackgroundColorAnim needs the stored activity, so it works only between create and
 * destroy.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.utlis.ShadowColor;
import com.google.android.material.animation.ArgbEvaluatorCompat;

/**
 * 渐变色透明背景主题
 */
@ScanField
public class WbxInvisibleActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WbxInvisibleActivityDelegate {

    /**
     * Read in onActivityCreated, so setShadowColorBeginCreated must run first to change the fade
     * target.
     */
    private ShadowColor mShadowColor = ShadowColor.P50;
    private ObjectAnimator argbAnimator;
    private Activity mActivity;

    private void onInvasionStatusBar(Window window) {
        // ORs into the existing flags so that flags already set on the decor view are kept.
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;//布局延伸到状态栏下方
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;//保持布局稳定
        window.getDecorView().setSystemUiVisibility(uiOptions);

        // setStatusBarColor has effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 获取decorView背景动画
     */
    @Override
    public ObjectAnimator getDecorViewBackgroundColorAnim(int[] colors) {
        // Animates the "backgroundColor" property through setBackgroundColor; the ARGB evaluator
        // blends each channel separately, which a plain int interpolation would not.
        ObjectAnimator animator = ObjectAnimator.ofInt(mActivity.getWindow().getDecorView(), "backgroundColor",
                colors);
        animator.setDuration(mActivity.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.setEvaluator(ArgbEvaluatorCompat.getInstance());
        return animator;
    }

    /**
     * 获取decorView渲染的颜色
     */
    @Override
    public ShadowColor getShadowColor() {
        return mShadowColor;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivity = activity;
        onInvasionStatusBar(activity.getWindow());
        // Starts transparent so the first frame matches the animator's first value.
        activity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        // 开启decorView的背景渐变动画
        argbAnimator = getDecorViewBackgroundColorAnim(new int[]{Color.TRANSPARENT, mShadowColor.getColor()});
        //渐变动画延迟进入
        int delay = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The delay and the duration both equal config_shortAnimTime, so the fade ends about twice
        // that time after creation.
        argbAnimator.setStartDelay(delay);
        argbAnimator.start();
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (argbAnimator != null) {
            // Cancelled and dropped so no animator is left updating the decor view of a destroyed
            // activity.
            argbAnimator.cancel();
            argbAnimator = null;
        }
        mActivity = null;
    }

    @Override
    public void onActivityFinish(@NonNull Activity activity) {
        // Posted through runOnUiThread so this callback may come from any thread.
        activity.runOnUiThread(() -> activity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT));
    }


    @Override
    public void onActivityOverridePendingTransition(@NonNull Activity activity, int enterAnim, int exitAnim) {
        // An exitAnim of 0 means no exit animation, so the shadow is cleared only when one is set.
        if (exitAnim != 0) {
            activity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
    }


    @Override
    public void setShadowColorBeginCreated(ShadowColor shadowColor) {
        mShadowColor = shadowColor;
    }
}
