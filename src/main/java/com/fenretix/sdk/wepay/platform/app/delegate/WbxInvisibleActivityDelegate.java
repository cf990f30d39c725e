package com.fenretix.sdk.wepay.platform.app.delegate;

import android.animation.ObjectAnimator;

import com.fenretix.sdk.wepay.utlis.ShadowColor;

/**
 * Transparent page whose window background fades to a shade.
 */
public interface WbxInvisibleActivityDelegate {

    ObjectAnimator getDecorViewBackgroundColorAnim(int[] colors);

    ShadowColor getShadowColor();

    void setShadowColorBeginCreated(ShadowColor shadowColor);
}
