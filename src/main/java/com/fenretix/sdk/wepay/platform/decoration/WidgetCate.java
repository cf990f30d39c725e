/*
 * Each constant bundles a prebuilt background drawable with a background color string and a text
 * color string, which WidgetDecorationImpl uses as fallbacks. BUTTON's drawable is a state list
 * that switches to a translucent copy of its orange fill when pressed, and TITLE_BAR's is a flat
 * gray rectangle with square corners. The static builders convert the corner radius from dp
 * through the SDK application context. Constants build their drawables when the enum class is
 * first loaded, so that context must already be available at that point.
 */
package com.fenretix.sdk.wepay.platform.decoration;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorInt;

import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.AndroidX;

/**
 * <p>
 * 微件修饰分类
 * </p>
 *
 */
public enum WidgetCate {

    /**
     * 按钮
     */
    BUTTON(
            getStateListDrawable(
                    4,
                    new int[]{0xFFF59643, 0xFFF59643},
                    new int[]{0xA0F59643, 0xA0F59643}),
            "#FFF59643", "#FFFFFFFF"
    ),

    /**
     * 标题栏
     */
    TITLE_BAR(
            getGradientDrawable(0, new int[]{0xFFF3F4F6, 0xFFF3F4F6}),
            "#FFF3F4F6", "#FF666666"
    );

    private final Drawable drawable;
    private final String textColor;
    private final String backgroundColor;

    /**
     * The parameter order is drawable, background, text, so the first string in each constant is
     * the background color. For BUTTON that gives a "#FFF59643" background and "#FFFFFFFF" text.
     */
    WidgetCate(Drawable drawable, String backgroundColor, String textColor) {
        this.drawable = drawable;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * The colors run left to right, so two equal entries give a flat fill. The radius is in dp,
     * and 0 gives square corners.
     */
    public static Drawable getGradientDrawable(int radius, @ColorInt int[] colors) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(AndroidX.dp2px(WbxContext.getInstance().getApplicationContext(), radius));
        return gradientDrawable;
    }

    /**
     * StateListDrawable uses the first state set that matches, and the empty set matches every
     * state. The pressed entry therefore has to be added first, or it would never be chosen.
     */
    public static Drawable getStateListDrawable(int radius, @ColorInt int[] enable, @ColorInt int[] pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getGradientDrawable(radius, pressed));
        stateListDrawable.addState(new int[]{}, getGradientDrawable(radius, enable));
        return stateListDrawable;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Every call returns the same instance, so all views given this drawable share one object.
     */
    public Drawable getDrawable() {
        return drawable;
    }

    public String getTextColor() {
        return textColor;
    }
}
