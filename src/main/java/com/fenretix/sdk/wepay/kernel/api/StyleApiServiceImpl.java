/*
 * Holds UI style settings for the SDK: widget decorations per WidgetCate, the loading dialog
 * class, the toolbar back color style and a luminance limit. Decorations start with defaults for
 * BUTTON and TITLE_BAR and can be replaced by category. The other settings sit in Delegates fields
 * whose change checks decide which values are accepted. getCustomLoading builds the configured
 * dialog class by reflection and falls back to LoadingDialog.
 */
package com.fenretix.sdk.wepay.kernel.api;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.interfaces.ToolBarBackColorStyle;
import com.fenretix.sdk.wepay.platform.LoadingDialog;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;
import com.fenretix.sdk.wepay.platform.decoration.impl.WidgetDecorationImpl;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.property.Delegates;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

final class StyleApiServiceImpl implements StyleApiService {
    /**
     * Defaults are one WidgetDecorationImpl each for BUTTON and TITLE_BAR, so any other category
     * returns null from getWidgetDecoration until it is set.
     */
    private final Map<WidgetCate, WidgetDecoration> mStyleDecorationMap = MapX.toMap(
            new Pair<>(WidgetCate.BUTTON, new WidgetDecorationImpl(WidgetCate.BUTTON)),
            new Pair<>(WidgetCate.TITLE_BAR, new WidgetDecorationImpl(WidgetCate.TITLE_BAR)));

    private final Delegates<Class<? extends AlertDialog>> mLoadingClassDelegate =
            new Delegates<>(LoadingDialog.class, (oldValue, newValue) -> oldValue != newValue);

    private final Delegates<ToolBarBackColorStyle> mToolBarBackColorStyleDelegate =
            new Delegates<>(ToolBarBackColorStyle.AUTO, (oldValue, newValue) -> oldValue != newValue);

    /**
     * Starts at 0.618; the check passes only for a value that differs and lies in 0..1, so 1.5 or
     * -0.1 yields false.
     */
    private final Delegates<Float> mLuminanceLimitDelegate =
            new Delegates<>(0.618f, (oldValue, newValue) -> !oldValue.equals(newValue) && newValue >= 0 && newValue <= 1);

    public StyleApiServiceImpl() {}

    @Override
    public void setWidgetDecoration(@NonNull List<? extends WidgetDecoration> decorationList) {
        // Drops null entries, then keys the rest by their own category. An entry for BUTTON
        // replaces the default BUTTON decoration, while categories not in the list keep their
        // current decoration.
        final Map<WidgetCate, WidgetDecoration> widgetDecorationMap = MapX.associateBy(ListX.filterNotNull((List<WidgetDecoration>) decorationList), WidgetDecoration::getWidgetCate);
        if (!widgetDecorationMap.isEmpty()) {
            mStyleDecorationMap.putAll(widgetDecorationMap);
        }
    }

    @Override
    public WidgetDecoration getWidgetDecoration(WidgetCate widgetCate) {
        return mStyleDecorationMap.get(widgetCate);
    }

    @Override
    public void setCustomLoading(@NonNull Class<? extends AlertDialog> tClass) {
        mLoadingClassDelegate.setValue(tClass);
    }

    @Override
    public AlertDialog getCustomLoading(Context context) {
        AlertDialog loading = null;
        try {
            // The configured class needs a constructor taking a single Context; setAccessible lets
            // a non-public one be used.
            Constructor<? extends AlertDialog> loadingClass = mLoadingClassDelegate.getValue().getDeclaredConstructor(Context.class);
            loadingClass.setAccessible(true);
            loading = loadingClass.newInstance(context);
            loadingClass.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loading == null ? new LoadingDialog(context) : loading;
    }

    @Override
    public void setToolBarBackImg(@NonNull ToolBarBackColorStyle style) {
        mToolBarBackColorStyleDelegate.setValue(style);
    }

    /**
     * 自定义有效的 titleBar 颜色范围
     *
     * @param style          style
     * @param luminanceLimit 0~1
     */
    @Override
    public void setToolBarBackImg(ToolBarBackColorStyle style, @FloatRange(from = 0, to = 1) float luminanceLimit) {
        // Unlike the one-argument overload, this also updates the luminance limit, subject to the
        // 0..1 check.
        mToolBarBackColorStyleDelegate.setValue(style);
        mLuminanceLimitDelegate.setValue(luminanceLimit);
    }

    /**
     * 获取反色类型
     */
    @Override
    public ToolBarBackColorStyle getToolBarBackColorStyle() {
        return mToolBarBackColorStyleDelegate.getValue();
    }

    /**
     * 获取反色亮度限定值
     */
    @Override
    public float getLuminanceLimit() {
        return mLuminanceLimitDelegate.getValue();
    }


}
