/*
 * Per-page contract for failure display (from FailureHandler), the loading toggle (from
 * HandlerLoading) and two-button alerts; WbxBaseActivity returns it from
 * getWbxFailureHandlerActivityDelegate.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.app.HandlerLoading;
import com.fenretix.sdk.wepay.platform.exception.FailureHandler;
import com.fenretix.utils.function.Consumer;

/**
 * Shows failures, the loading tip and two-button dialogs for one page.
 */
public interface WbxFailureHandlerActivityDelegate extends FailureHandler, HandlerLoading {

    void postShowAlertDialog(CharSequence message, String negative_btn_msg, String positive_btn_msg);

    /**
     * Unlike the three-argument form, this one passes the Alert2ChooseDialog to positiveListener.
     */
    void postShowAlertDialog(CharSequence message, String negative_btn_msg, String positive_btn_msg, Consumer<Alert2ChooseDialog> positiveListener);

    void setScreenOrientationPortraitBeforeCreated(boolean screenOrientationPortrait);
}
