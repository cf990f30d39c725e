/*
 * Setters take a decoration list, an AlertDialog subclass and a back-arrow style, optionally with
 * a luminance limit. Getters return the decoration for one WidgetCate, a loading dialog for a
 * given Context, and the stored style and luminance limit.
 */
package com.fenretix.sdk.wepay.kernel.api;

import android.app.AlertDialog;
import android.content.Context;

import com.fenretix.sdk.wepay.interfaces.ToolBarBackColorStyle;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;

import java.util.List;

/**
 * Styling of the SDK pages: widget decorations, the loading dialog and the toolbar back icon.
 */
public interface StyleApiService {

    void setWidgetDecoration(List<? extends WidgetDecoration> decorationList);

    WidgetDecoration getWidgetDecoration(WidgetCate widgetCate);

    void setCustomLoading(Class<? extends AlertDialog> tClass);

    AlertDialog getCustomLoading(Context context);

    void setToolBarBackImg(ToolBarBackColorStyle style);

    void setToolBarBackImg(ToolBarBackColorStyle style, float luminanceLimit);

    ToolBarBackColorStyle getToolBarBackColorStyle();

    float getLuminanceLimit();
}
