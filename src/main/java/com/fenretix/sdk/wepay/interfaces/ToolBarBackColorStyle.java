package com.fenretix.sdk.wepay.interfaces;

import androidx.annotation.DrawableRes;

import com.fenretix.sdk.wepay.R;
import com.fenretix.utils.annotation.Description;

/**
 * Colour of the toolbar back arrow. AUTO picks BLACK or WHITE from the toolbar background.
 */
public enum ToolBarBackColorStyle {
    @Description("根据标题栏背景自动选择")
    AUTO(R.drawable.wbx_sdk_ic_toolbar_back_black),
    @Description("黑色返回键")
    BLACK(R.drawable.wbx_sdk_ic_toolbar_back_black),
    @Description("白色返回键")
    WHITE(R.drawable.wbx_sdk_ic_toolbar_back_white);

    @DrawableRes
    private final int indicatorIcon;

    ToolBarBackColorStyle(@DrawableRes int indicatorIcon) {
        this.indicatorIcon = indicatorIcon;
    }

    @DrawableRes
    public int getIndicatorIcon() {
        return indicatorIcon;
    }
}
