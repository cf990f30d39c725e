/*
 * Binds one activity to shared UI helpers: a loading tip, failure handling, two-button alert
 * dialogs, forwarding of activity results to fragments, and a default portrait orientation.
 * onActivityCreated stores the activity in an atomic reference and onActivityDestroyed clears it,
 * so UI calls made outside that window return without effect. UI work is posted through a
 * main-looper handler that is created lazily. A failure goes through the lazily built
 * FailureHandler and then appears as a toast. On destroy, both lazy values are disposed and every
 * pending handler post is dropped.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.exception.FailureHandler;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.sdk.wepay.widget.ProtectedLoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 失败数据处理
 */
public class WbxFailureHandlerActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WbxFailureHandlerActivityDelegate {


    /**
     * Main-looper handler, created on first use; it carries the loading and dialog tasks so
     * callers may invoke them from any thread.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));
    /**
     * After onActivityDestroyed disposes it, the isDispose guards in handleFailure and
     * renderFailure skip it, so failures then only reach the toast.
     */
    private final Lazy<FailureHandler> mFailureHandlerLazy = new Lazy<>(FailureHandler.BaseFailureHandler::new);

    /**
     * 处理Activity的生命周期，防止内存泄露
     */
    private final AtomicReference<Activity> mAtomicActivity = new AtomicReference<>(null);
    /**
     * 默认纵向屏幕布局
     */
    private boolean screenOrientationPortrait = true;


    /**
     * 失败拦截处理
     *
     * @param failure 失败的业务类
     */
    @Override
    public void handleFailure(Failure failure) {
        // The loading tip is hidden before the null check, so even a null failure clears a spinner
        // left up by the failed request.
        this.handlerLoading(false);
        if (failure == null) {
            return;
        }

        // Order matters: the handler's handleFailure runs first, then renderFailure calls the
        // handler's renderFailure and shows the toast.
        if (!mFailureHandlerLazy.isDispose()) {
            mFailureHandlerLazy.getValue().handleFailure(failure);
        }
        this.renderFailure(failure);
    }

    /**
     * 在主线程显示或隐藏加载进度
     *
     * @param show 显示进度
     */
    @Override
    public void handlerLoading(boolean show) {
        // Returns before touching the handler lazy, so no UI work is queued for a destroyed
        // activity.
        if (mAtomicActivity.get() == null) {
            return;
        }
        AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), () -> {
            // Checked again inside the task because the activity may be destroyed between posting
            // and running; the posted task reads the reference only at that point.
            if (mAtomicActivity.get() == null) {
                return;
            }
            ProtectedLoadingTip loadingTip = LoadingTip.getInstance();
            if (show) {
                loadingTip.show(mAtomicActivity.get());
            } else {
                loadingTip.hide(mAtomicActivity.get());
            }
        });
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Kept until onActivityDestroyed; handlerLoading, postShowAlertDialog and renderFailure
        // all read this reference.
        mAtomicActivity.set(activity);
        // 默认纵向屏幕布局（Android 8.0/8.1 除外）
        if (screenOrientationPortrait &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            // Takes effect only if setScreenOrientationPortraitBeforeCreated was called before
            // this callback, since the flag is read here only.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears callbacks only when the handler already exists, so a handler is not created just
        // to be emptied; passing null drops every queued loading and dialog task.
        if (mUIHandlerLazy.isInitialized()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        mUIHandlerLazy.dispose();
        mFailureHandlerLazy.dispose();
        // Cleared last; after this, handlerLoading and postShowAlertDialog return early.
        mAtomicActivity.set(null);
    }

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // 将结果分发给支持库 Fragment
        boolean isFragmentActivity = activity instanceof FragmentActivity;
        // getFragments lists only the fragments this manager holds, so nested child fragments are
        // not reached from here.
        if (isFragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // 将结果分发给 android.app.Fragment
        if (!isFragmentActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android.app.FragmentManager.getFragments exists only from API 26, hence the O check;
            // a FragmentActivity is handled above instead.
            for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void postShowAlertDialog(CharSequence message, String negative_btn_msg, String positive_btn_msg) {
        // Same as the four-argument form with a null listener.
        this.postShowAlertDialog(message, negative_btn_msg, positive_btn_msg, null);
    }

    @Override
    public void postShowAlertDialog(CharSequence message, String negative_btn_msg, String positive_btn_msg, Consumer<Alert2ChooseDialog> positiveListener) {
        Activity activity = mAtomicActivity.get();
        // Checked when the call is made; the posted task reads the reference again when it runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AndroidX.runOnUiThread(mUIHandlerLazy.getValue(), () -> {
            Alert2ChooseDialog alertDialog = new Alert2ChooseDialog();
            alertDialog.showMessage(mAtomicActivity.get()
                    , message
                    , negative_btn_msg
                    , positive_btn_msg);
            // The listener gets the dialog after showMessage has run, so it works on a dialog that
            // is already built.
            ObjectX.safeRun(positiveListener, listener -> listener.accept(alertDialog));
        });
    }

    /**
     * 提示失败的具体信息
     *
     * @param failure 失败
     */
    @Override
    public void renderFailure(Failure failure) {
        if (!mFailureHandlerLazy.isDispose()) {
            mFailureHandlerLazy.getValue().renderFailure(failure);
        }
        Activity activity = mAtomicActivity.get();
        // Precondition: failure must be non-null, because getCause is called on it here.
        AndroidX.showToast(activity, failure.getCause());
    }

    /**
     * 设置界面的状态为纵向或者横向布局的标志
     *
     * @param screenOrientationPortrait 是否纵向布局
     */
    @Override
    public void setScreenOrientationPortraitBeforeCreated(boolean screenOrientationPortrait) {
        // Read only in onActivityCreated, so it must be set before the activity is created.
        this.screenOrientationPortrait = screenOrientationPortrait;
    }


}
