/*
 * Per-page contract for the toolbar, its label and decoration, and up navigation.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenretix.sdk.wepay.platform.decoration.impl.WidgetDecorationDelegate;
import com.fenretix.utils.function.Supplier;

/**
 * The page's toolbar and status bar.
 */
public interface WbxSupportBarActivityDelegate {

    TextView getLabelTextView();

    WidgetDecorationDelegate getToolbarDecoration();

    int getToolbarTopPadding();

    boolean isAllowBizAccessing();

    /**
     * superAction yields a Boolean like AppCompatActivity.onSupportNavigateUp, so an
     * implementation can return the default result.
     */
    boolean onSupportNavigateUp(AppCompatActivity activity, Supplier<Boolean> superAction);
}
