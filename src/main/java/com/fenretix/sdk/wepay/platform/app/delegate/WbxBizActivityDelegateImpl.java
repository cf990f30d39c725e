/*
 * Gives a business Activity its button styling and its result callback, driven by lifecycle
 * events. onActivityCreated fetches the button decoration from the style service, and both
 * setButtonWidgetDecorationByEnable overloads read it, so they can run only after creation. An
 * OnEvokeCallback set through setEvokeCallback receives onCallback results until the Activity is
 * destroyed. On each resume the Activity finishes itself if no callback is set, unless
 * allowNullCallback was called first.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.OnEvokeCallback;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;
import com.fenretix.sdk.wepay.platform.decoration.impl.WidgetDecorationDelegate;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;

@ScanField
public class WbxBizActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter implements WbxBizActivityDelegate {

    private OnEvokeCallback mOnEvokeCallback;

    @InjectDelegate(WbxBundleActivityDelegateImpl.class)
    private WbxBundleActivityDelegate mWbxBizBundleActivityDelegate;

    private WidgetDecoration mWidgetDecorationDelegate;

    /**
     * Only ever switched on, never back off, so once set the resume check stays disabled for the
     * life of this delegate.
     */
    private boolean allowNullCallback;

    @Override
    public void allowNullCallback() {
        allowNullCallback = true;
    }

    @Override
    public WidgetDecoration getButtonDecoration() {
        return mWidgetDecorationDelegate;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Until this runs, getButtonDecoration returns null and the setter methods would throw
        // NullPointerException when they read the decoration.
        mWidgetDecorationDelegate = new WidgetDecorationDelegate(ServiceManager.getStyleApi()
                .getWidgetDecoration(WidgetCate.BUTTON));
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mOnEvokeCallback = null;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Runs on every resume, not just the first, so a callback reset to null through
        // setEvokeCallback closes the page the next time it comes to the foreground.
        if (mOnEvokeCallback == null && !allowNullCallback) {
            activity.finish();
        }
    }

    @Override
    public void onCallback(@NonNull Status status, @NonNull String code) {
        ObjectX.safeRun(this.mOnEvokeCallback, apply -> apply.onCallback(status, code));
    }


    @Override
    public void setButtonWidgetDecorationByEnable(TextView widget, boolean enabled) {
        // Uses the SDK's default no-click background and text colour resources.
        setButtonWidgetDecorationByEnable(widget,enabled,R.color.wbx_sdk_btnNoClick, R.color.wbx_sdk_white);
    }

    @Override
    public void setButtonWidgetDecorationByEnable(TextView widget, boolean enabled, @ColorRes int noClickBgResId, @ColorRes int textColorResId) {
        widget.setEnabled(enabled);
        // Enabled buttons get the decoration's own background; disabled ones get a flat
        // ColorDrawable of the resolved no-click colour.
        widget.setBackground(enabled ? mWidgetDecorationDelegate.getBackground() :
                new ColorDrawable(ContextCompat.getColor(widget.getContext(), noClickBgResId)));
        ColorStateList colorStateList = mWidgetDecorationDelegate.getTextColor();
        // Built even when enabled; a disabled button shows this one fixed colour from
        // AndroidX.getNegativeStateEnabledColor, which is given the decoration's list and the
        // resolved textColorResId colour.
        ColorStateList colorNegativeStateList = ColorStateList
                .valueOf(AndroidX.getNegativeStateEnabledColor(colorStateList, ContextCompat.getColor(widget.getContext(), textColorResId)));
        widget.setTextColor(enabled ? colorStateList : colorNegativeStateList);
    }

    @Override
    public void setEvokeCallback(OnEvokeCallback onEvokeCallback) {
        this.mOnEvokeCallback = onEvokeCallback;
    }
}
