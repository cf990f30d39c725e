package com.fenretix.sdk.wepay.platform.decoration.impl;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;

/**
 * Forwards to another decoration. The background is a mutable copy, so a page can change it (for
 * example its corners) without touching the shared drawable of the WidgetCate.
 */
public class WidgetDecorationDelegate implements WidgetDecoration {

    private final WidgetDecoration origin;

    public WidgetDecorationDelegate(WidgetDecoration origin) {
        this.origin = origin;
    }

    @Override
    public Drawable getBackground() {
        Drawable drawable = origin.getBackground();
        if (drawable == null || drawable.getConstantState() == null) {
            return drawable;
        }
        return drawable.getConstantState().newDrawable().mutate();
    }

    @Override
    public ColorStateList getTextColor() {
        return origin.getTextColor();
    }

    @Override
    public WidgetCate getWidgetCate() {
        return origin.getWidgetCate();
    }
}
