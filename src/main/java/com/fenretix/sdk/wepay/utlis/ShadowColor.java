package com.fenretix.sdk.wepay.utlis;

import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * Shade drawn behind a transparent page: P0 none, P50 half-transparent black.
 */
public enum ShadowColor {
    P0(Color.TRANSPARENT),
    P50(0x80000000);

    @ColorInt
    private final int color;

    ShadowColor(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }
}
