/*
 * Lifecycle-driven delegate that owns the payment-method panel, which slides in from the right
 * edge. The activity callbacks build it in order: onActivityCreated keeps the activity and creates
 * the image loader, onActivityInitView finds the views, and onActivityInitViewData parks the panel
 * off-screen and creates the adapter with that loader. onActivityDestroyed cancels image loading
 * and any slide in progress. Enter and leave requests share one private translationX animator, and
 * isShowDrawerLayout records whether the panel is meant to be shown.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.platform.app.delegate.InjectDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxActivityLifecycleDelegateAdapter;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegateImpl;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.staruct.Size;

/**
 * 底层支付方式抽屉条视图代理接口实现类
 */
@ScanField
public class PaymentMethodDrawerLayoutDelegateImpl extends WbxActivityLifecycleDelegateAdapter implements PaymentMethodDrawerLayoutDelegate {

    /**
     * Injected bundle delegate, read only for the evoke code that picks the list title.
     */
    @InjectDelegate(WbxBundleActivityDelegateImpl.class)
    private WbxBundleActivityDelegate mWbxBundle;
    private Activity mActivity;

    /**
     * Panel being slid: translationX 0 means fully shown, and the screen width means parked past
     * the right edge.
     */
    private ViewGroup mParentLayout;
    private PaymentMethodListAdapter mAdapter;
    private WbxImageLoader mWbxImageLoader;
    private RecyclerView mRecyclerView;
    private TextView mBottomPaymentTitleTV;
    /**
     * Holds the running slide from onAnimationStart until onAnimationEnd, so a non-null value
     * means a slide is in progress.
     */
    private Animator mBottomPaymentDrawerLayoutTransitionXAnimate;
    /**
     * Flipped inside the enter and leave begin callbacks; isShowDrawerLayout() returns it.
     */
    public boolean isShowDrawerLayout;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivity = activity;
        // The adapter built in onActivityInitViewData reuses this loader, so onActivityCreated has
        // to run first.
        mWbxImageLoader = new WbxImageLoader(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ObjectX.safeRun(mWbxImageLoader, WbxImageLoader::cancel);
        // Android calls onAnimationEnd after a cancel, so the pending finish callback still runs
        // and the field is cleared.
        ObjectX.safeRun(mBottomPaymentDrawerLayoutTransitionXAnimate, Animator::cancel);
        mActivity = null;
    }

    @Override
    public void onActivityInitView(@NonNull Activity activity) {
        mParentLayout = activity.findViewById(R.id.paymentCardListLayout);
        mBottomPaymentTitleTV = activity.findViewById(R.id.listTitle);
        mRecyclerView = activity.findViewById(R.id.paymentCardRecyclerView);
    }

    @Override
    public void onActivityInitViewData(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        // 抽屉支付方式选择Dialog视图
        ViewX.invisible(mParentLayout);
        Size screenSize = AndroidX.getScreenSize(activity);
        // Parks the panel one screen width to the right (1080 on a 1080 px screen), so the first
        // enter request sees a non-zero translationX and animates.
        mParentLayout.setTranslationX(screenSize.getWidth());
        // A WITHHOLDING evoke code shows the receiving-bank-card title; every other code shows the
        // pay-type title.
        mBottomPaymentTitleTV.setText(activity.getString(mWbxBundle.getEvokeCode() == EvokeCode.WITHHOLDING ? R.string.wbx_sdk_receiving_bank_card : R.string.wbx_sdk_pay_type));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // The list is 48% of the screen height; on a 2000 px screen that is (int) 960.0 = 960 px.
        mRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenSize.getHeight() * 0.48f)
            )
        );
        // The adapter exists only from this point on, so getAdapter returns null before this step
        // and setLastPosition has no adapter to call.
        mRecyclerView.setAdapter(mAdapter = new PaymentMethodListAdapter(mWbxImageLoader));

    }

    @Override
    public void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle bundle) {}

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {}

    /**
     * 底部抽屉布局view动画效果
     */
    private void startBottomPaymentDrawerLayoutTransitionXAnimator(boolean building, Blocker begin, Blocker finish) {

        // 执行动画中直接退出
        if (mBottomPaymentDrawerLayoutTransitionXAnimate != null && mBottomPaymentDrawerLayoutTransitionXAnimate.isRunning()) {
            // While a slide runs, a new request does nothing, and its begin and finish callbacks
            // never run.
            return;
        }

        Size screenSize = AndroidX.getScreenSize(mActivity);
        // Entering slides from the screen width to 0, and leaving slides from the current position
        // back to the screen width. For example, on a 1080 px wide screen, entering goes 1080 → 0.
        float[] values = building ? new float[] {screenSize.getWidth(), 0} : new float[] {mParentLayout.getTranslationX(), screenSize.getWidth()};
        // Animates the view's "translationX" property, which it reaches by name through
        // setTranslationX.
        ObjectAnimator animate = ObjectAnimator.ofFloat(mParentLayout, "translationX", values);
        animate.setDuration(150);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        animate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Runs begin first, then records the slide, then shows the panel; the panel stays
                // invisible from init until the first slide starts.
                ObjectX.safeRun(begin, Blocker::block);
                mBottomPaymentDrawerLayoutTransitionXAnimate = animation;
                ViewX.visible(mParentLayout);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectX.safeRun(animation, Animator::removeAllListeners);
                ObjectX.safeRun(finish, Blocker::block);
                // Clearing the field lets the next enter or leave request through the
                // running-slide check.
                mBottomPaymentDrawerLayoutTransitionXAnimate = null;
            }
        });
        animate.start();
    }

    @Override
    public PaymentMethodListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean isShowDrawerLayout() {
        return isShowDrawerLayout;
    }

    @Override
    public void setLastPosition(CardBean cardBean) {
        mAdapter.setLastPosition(cardBean);
    }

    @Override
    public void startDrawerLayoutEnterPageAnimate(Blocker beginRunnable, Blocker finishRunnable) {
        // Animates only if the panel is not already at 0; a first call after init starts at the
        // parked screen width and slides in.
        if (mParentLayout.getTranslationX() != 0) {
            // Wraps begin so the flag turns true when the slide actually starts, not when the
            // request is made.
            startBottomPaymentDrawerLayoutTransitionXAnimator(true, () -> {
                ObjectX.safeRun(beginRunnable, Blocker::block);
                isShowDrawerLayout = true;
            }, finishRunnable);
            return;
        }
        // The panel is already in place, so the flag is set and both callbacks run at once; no
        // slide is started.
        ObjectX.safeRun(beginRunnable, runnable -> {
            isShowDrawerLayout = true;
            runnable.block();
        });
        ObjectX.safeRun(finishRunnable, Blocker::block);
    }

    @Override
    public void startDrawerLayoutLeavePageAnimate(Blocker beginRunnable, Blocker finishRunnable) {
        // A fully shown drawer (translationX == 0) or one still entering slides out; a running
        // enter slide is cancelled first. Otherwise both callbacks run at once without animating.
        if (isShowDrawerLayout) {
            // While the flag is true, the only slide that can be running is an enter, and it is
            // cancelled. Without this, the running-slide check would swallow the leave request.
            ObjectX.safeRun(mBottomPaymentDrawerLayoutTransitionXAnimate, Animator::cancel);
        }
        // The panel leaves from its current offset: an enter cancelled at 540 px on a 1080 px
        // screen slides 540 → 1080.
        if (mParentLayout.getTranslationX() == 0 || isShowDrawerLayout) {
            startBottomPaymentDrawerLayoutTransitionXAnimator(false, () -> {
                ObjectX.safeRun(beginRunnable, Blocker::block);
                isShowDrawerLayout = false;
            }, finishRunnable);
            return;
        }
        // The panel is already away, so begin runs, the flag is cleared and finish runs at once.
        ObjectX.safeRun(beginRunnable, runnable -> {
            runnable.block();
            isShowDrawerLayout = false;
        });
        ObjectX.safeRun(finishRunnable, Blocker::block);
    }

}
