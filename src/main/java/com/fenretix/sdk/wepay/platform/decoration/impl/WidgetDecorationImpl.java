/*
 * Resolves a widget's background drawable and text color from a WidgetCate plus optional
 * overrides. Any override that is null, or that fails isColorStr, is replaced by the category's
 * own value. getBackground returns a stored drawable when one is held and otherwise paints a
 * rectangle from the background color string. getTextColor turns the text color string into a
 * ColorStateList.
 */
package com.fenretix.sdk.wepay.platform.decoration.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;
import com.fenretix.utils.extentions.AndroidX;

/**
 * 微件修饰
 *
 */
public final class WidgetDecorationImpl implements WidgetDecoration {

    private final WidgetCate cate;

    private final Drawable backgroundDrawable;
    private final String textColor;
    private final String backgroundColor;

    public WidgetDecorationImpl(WidgetCate cate) {
        this(cate, cate.getDrawable(), cate.getTextColor());
    }
    public WidgetDecorationImpl(WidgetCate cate,  Drawable backgroundDrawable, String textColor) {
        this.cate = cate;
        // A null drawable falls back to the category drawable, which both constants always build,
        // so getBackground returns the stored drawable on this path.
        this.backgroundDrawable = (backgroundDrawable == null) ? cate.getDrawable() : backgroundDrawable;
        this.backgroundColor = cate.getBackgroundColor();
        this.textColor = isColorStr(textColor) ? textColor : cate.getTextColor();
    }

    public WidgetDecorationImpl(WidgetCate cate, String backgroundColor,String textColor) {
        this.cate = cate;
        // The category drawable is kept only when backgroundColor is rejected, so getBackground
        // builds from a valid backgroundColor.
        this.backgroundDrawable = isColorStr(backgroundColor) ? null : cate.getDrawable();
        this.backgroundColor = isColorStr(backgroundColor) ? backgroundColor : cate.getBackgroundColor();
        this.textColor = isColorStr(textColor) ? textColor : cate.getTextColor();
    }


    @Override
    public Drawable getBackground() {
        // The field is null only when the third constructor accepted backgroundColor. In every
        // other case the stored drawable wins.
        if (backgroundDrawable != null) {
            return backgroundDrawable;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        Context context = WbxContext.getInstance().getApplicationContext();
        // Only BUTTON gets 4dp corners, which matches the radius of its category drawable.
        // TITLE_BAR stays square.
        if (WidgetCate.BUTTON == cate) {
            gradientDrawable.setCornerRadius(AndroidX.dp2px(context, 4f));
        }
        // This line is reached only after backgroundColor has passed isColorStr, so parseColor
        // here does not throw.
        gradientDrawable.setColor(Color.parseColor(backgroundColor));
        return gradientDrawable;
    }

    @Override
    public ColorStateList getTextColor() {
        // States are tried in order: enabled views get textColor, disabled views get white, and
        // the empty set catches anything left.
        int[][] stateArr = {
                new int[] {android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_enabled},
                new int[] {}
        };
        // Entries match stateArr by index.
        int[] colorArr = {
                Color.parseColor(textColor),
                Color.parseColor("#FFFFFF"),
                Color.parseColor(textColor)
        };
        return new ColorStateList(stateArr, colorArr);
    }

    @Override
    public WidgetCate getWidgetCate() {
        return cate;
    }


    /**
     * A string is accepted when Color.parseColor understands it and the result is not 0. For
     * example, "#FF666666" is accepted, while "#00000000" parses to 0 and is rejected, so a fully
     * transparent black can never be used as an override.
     */
    public  boolean isColorStr(String colorStr){
        if (TextUtils.isEmpty(colorStr)){
            return false;
        }
        boolean result = false;
        try {
            if (Color.parseColor(colorStr) != 0){
                result = true;
            }
        }catch (Exception e){
            result = false;
        }
        return result;
    }
}
