/*
 * Page-side contract for the business flow: reporting a result through onCallback, setting the
 * evoke callback and styling buttons by their enabled state.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.OnEvokeCallback;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;

/**
 * Per-page link to the business service: the evoke callback and the styled buttons.
 */
public interface WbxBizActivityDelegate {

    void allowNullCallback();

    WidgetDecoration getButtonDecoration();

    /**
     * Both status and code are marked NonNull.
     */
    void onCallback(@NonNull Status status, @NonNull String code);

    void setButtonWidgetDecorationByEnable(TextView widget, boolean enabled);

    void setButtonWidgetDecorationByEnable(TextView widget, boolean enabled, @ColorRes int noClickBgResId, @ColorRes int textColorResId);

    void setEvokeCallback(OnEvokeCallback onEvokeCallback);
}
