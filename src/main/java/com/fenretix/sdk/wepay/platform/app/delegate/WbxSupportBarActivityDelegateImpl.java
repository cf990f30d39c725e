/*
 * Sets up a transparent status bar, styles the toolbar and debounces up navigation for an
 * activity. onActivityCreated sets the window flags. onActivityInitView finds the toolbar after
 * the layout exists, wraps the title-bar decoration from the style service, and chooses the back
 * icon either from a fixed style or from the brightness of the toolbar background. In AUTO mode a
 * task posted on the toolbar samples a pixel once the toolbar is laid out and overwrites the
 * status bar flags to fit. Resume and pause toggle the flag that isAllowBizAccessing reports.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.interfaces.ToolBarBackColorStyle;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.impl.WidgetDecorationDelegate;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Supplier;

/**
 * 标题工具栏实现类
 */
public class WbxSupportBarActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WbxSupportBarActivityDelegate{


    /**
     * Stays null when the layout has no R.id.toolbar; the label and decoration getters then also
     * return null.
     */
    private Toolbar mToolbar;
    private TextView mToolbarLabelTv;
    private WidgetDecorationDelegate mTitleBarDecoration;
    private boolean mAllowBizAccessing;
    /**
     * Time of the last accepted up press, used for the 600 ms debounce.
     */
    private long mPrevTime = 0;



    @Override
    public TextView getLabelTextView() {
        return mToolbarLabelTv;
    }

    @Override
    public WidgetDecorationDelegate getToolbarDecoration() {
        return mTitleBarDecoration;
    }

    /**
     * 工具栏顶部padding，优先取状态栏高度
     *
     * @return int
     */
    @Override
    public int getToolbarTopPadding() {
        // Returns 0 without a toolbar; it falls back to 26 dp when the system status_bar_height
        // dimen resolves to identifier 0.
        int defaultHeight = 0;
        if (mToolbar != null) {
            defaultHeight = (int) AndroidX.dp2px(mToolbar.getContext(), 26f);
            int identifier = mToolbar.getContext().getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (identifier > 0) {
                defaultHeight = mToolbar.getContext().getResources().getDimensionPixelSize(identifier);
            }
        }
        return defaultHeight;
    }

    @Override
    public boolean isAllowBizAccessing() {
        return mAllowBizAccessing;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        setStatusBar(activity.getWindow());
    }

    @Override
    public void onActivityInitView(@NonNull Activity activity) {
        mToolbar = activity.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbarLabelTv = mToolbar.findViewById(R.id.webox_toolbar_name);

            // Each getBackground call goes through super and then removes the corner radius, so
            // every background fetched here follows the global setting.
            mTitleBarDecoration = new WidgetDecorationDelegate(ServiceManager.getStyleApi().getWidgetDecoration(WidgetCate.TITLE_BAR)) {

                @Override
                public Drawable getBackground() {
                    Drawable _backgroundDrawable = super.getBackground();
                    //按全局配置去掉渐变背景的圆角
                    if (WbxSdkConstants.GlobalConfig.isDisableToolbarGradientDrawableCornerRadius()
                            && _backgroundDrawable instanceof GradientDrawable) {
                        ((GradientDrawable) _backgroundDrawable)
                                .setCornerRadius(0f);
                    }
                    return _backgroundDrawable;
                }
            };
            // A toolbar in an activity that is not AppCompat gets only the top padding, with no
            // action bar or styling.
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity _activity = (AppCompatActivity) activity;
                _activity.setSupportActionBar(mToolbar);
                ActionBar supportActionBar = _activity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                    supportActionBar.setHomeButtonEnabled(true);
                    // The system title is hidden and the label text view shows the title instead.
                    supportActionBar.setDisplayShowTitleEnabled(false);
                    ToolBarBackColorStyle _BackColorStyle = ServiceManager.getStyleApi().
                            getToolBarBackColorStyle();
                    // AUTO samples the background colour; any other style supplies its own fixed
                    // icon.
                    if(ToolBarBackColorStyle.AUTO==_BackColorStyle){
                        postAutoBackImgByBackgroundColor(activity.getWindow().getDecorView()
                                ,supportActionBar);
                    }else{
                        supportActionBar.setHomeAsUpIndicator(_BackColorStyle.getIndicatorIcon());
                    }

                    mToolbar.setTitle("");
                    mToolbar.setBackground(mTitleBarDecoration.getBackground());
                    // Precondition: the toolbar must contain R.id.webox_toolbar_name, because the
                    // label is used here without a null check.
                    mToolbarLabelTv.setTextColor(mTitleBarDecoration.getTextColor());
                }
            }
            // Pads by the status bar height because the window draws under the status bar.
            mToolbar.setPadding(0, getToolbarTopPadding(), 0, 0);
        }
    }

    /**
     * 设置透明状态栏，6.0及以上状态栏图标为深色
     */
    private void setStatusBar(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setFitsSystemWindows(true);
        int _FitSystemFlag;
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions keep
        // LAYOUT_STABLE instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            _FitSystemFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }else{//状态栏图标为深色
            _FitSystemFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(_FitSystemFlag);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mAllowBizAccessing = true;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        mAllowBizAccessing = false;
    }

    /**
     * 返回按钮
     *
     * @param activity {@link AppCompatActivity}
     * @param superAction default impl
     */
    @Override
    public boolean onSupportNavigateUp(AppCompatActivity activity, Supplier<Boolean> superAction) {

        // Debounce: accepted at t=1000, a press at t=1400 (400 ms later) goes to superAction, and
        // one at t=1700 (700 ms) is accepted. The time updates even when a loading tip then blocks
        // going back.
        if ((System.currentTimeMillis() - mPrevTime) > 600) {
            mPrevTime = System.currentTimeMillis();
            // Compares exact classes, so a subclass of a listed activity is not matched.
            if (!ListX.any(ServiceManager.getBizApi().notRequiredScreenAdaptList(), c -> c == activity.getClass())) {
                activity.onBackPressed();
                return true;
            } else { // 所在类处于列表中时，仅在加载提示未显示时返回
                // While the loading tip shows, the press falls through to superAction.
                if (!LoadingTip.getInstance().isShowing(activity)) {
                    activity.onBackPressed();
                    return true;
                }
            }

        }

        return superAction.get();
    }

    /**
     * 根据背景色的颜色计算toolbar返回按钮类型
     *
     * @param decorView
     * @param supportActionBar
     */
    private void postAutoBackImgByBackgroundColor( View decorView,ActionBar supportActionBar ){
        if(mToolbar==null){
            return;
        }
        // Below API 23 the icon is always black and no colour is sampled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            supportActionBar.setHomeAsUpIndicator(ToolBarBackColorStyle.BLACK.getIndicatorIcon());
            return;
        }
        // Posted so the toolbar has been measured; before layout, the measured width and height
        // are 0.
        mToolbar.post(()->{
            Drawable _backgroundDrawable = mTitleBarDecoration.getBackground();

            if(_backgroundDrawable==null){
                supportActionBar.setHomeAsUpIndicator(ToolBarBackColorStyle.BLACK.getIndicatorIcon());
                return;
            }

            // Drawable types not handled below keep white, whose luminance is 1.0.
            int defColorReuslt=Color.WHITE;

            if (_backgroundDrawable instanceof ColorDrawable) {
                defColorReuslt = ((ColorDrawable) _backgroundDrawable).getColor();
            }else if(_backgroundDrawable instanceof BitmapDrawable){
                Bitmap _srcBitmap = ((BitmapDrawable) _backgroundDrawable).getBitmap();
                // Samples the left column at half the toolbar height, clamped to the bitmap's last
                // row: with a 168 px toolbar and a 60 px bitmap, y = min(84, 59) = 59.
                defColorReuslt = _srcBitmap.getPixel(0,Math.min(mToolbar.getMeasuredHeight()/2, _srcBitmap.getHeight()-1));
            }else if(_backgroundDrawable instanceof GradientDrawable){
                Bitmap _bitmap=null;
                try {
                    // createBitmap throws for a zero width or height; the catch then leaves the
                    // colour white.
                    _bitmap = Bitmap.createBitmap(mToolbar.getMeasuredWidth(),mToolbar.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas _Canvas = new Canvas(_bitmap);
                    _backgroundDrawable.setBounds(0,0,_Canvas.getWidth(),_Canvas.getHeight());
                    _backgroundDrawable.draw(_Canvas);
                    defColorReuslt=_bitmap.getPixel(0,(_Canvas.getHeight()/2));
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Recycles the temporary bitmap; it is null if creation failed.
                    ObjectX.safeRun(_bitmap,Bitmap::recycle);
                }
            }

            // Luminance runs from 0 to 1. Black (0) below the limit gives a white icon, and white
            // (1.0) gives a black icon whenever the limit is at most 1.
            boolean whiteIndicator = ColorUtils.calculateLuminance(defColorReuslt) < ServiceManager.getStyleApi().getLuminanceLimit();
            ToolBarBackColorStyle colorStyle=whiteIndicator?ToolBarBackColorStyle.WHITE:ToolBarBackColorStyle.BLACK;
            supportActionBar.setHomeAsUpIndicator(colorStyle.getIndicatorIcon());

            // Replaces the flags that setStatusBar set. Dark status bar icons are asked for only
            // on a light background, so the icons contrast with it.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;// 全屏不占用状态栏，并且状态栏覆盖在其它布局上
            if (!whiteIndicator) {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 状态栏图标为深色
            }
            decorView.setSystemUiVisibility(uiOptions);
        });
    }
}
