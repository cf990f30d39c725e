/*
 * Static Android helpers for unit conversion, colored text spans, system bar and screen sizes,
 * device feature checks, keyboard hiding, main-thread dispatch, a single shared toast, and
 * rebuilding argument arrays from saved state or an Intent. Overloads without a Context or
 * Activity delegate to EhkInstaller.getApp() or EhkInstaller.getTopActivity(). Every showToast
 * overload ends in the four-argument version, which builds a runnable and sends it through one of
 * the runOnUiThread paths. The shared state is the sToast field, which that runnable reads and
 * replaces, and the UI handler, which the handler-based paths use.
 */
package com.fenretix.utils.extentions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.RequiresPermission;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.fenretix.utils.EhkInstaller;
import com.fenretix.utils.R;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.staruct.Size;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AndroidX {
    /**
     * Last toast shown by showToast. It is volatile so a write made on one thread is seen by
     * cancelToast or showToast on another.
     */
    private static volatile Toast sToast;
    /**
     * Handler bound to the main Looper, built from a supplier. It is used by runOnUiHandlerThread
     * and by showToast(text, duration).
     */
    public final static Lazy<Handler> UI = new Lazy<>(() -> new Handler(Looper.getMainLooper()));

    /**
     * Cancels the most recent toast if one exists. The field is not cleared, so the next showToast
     * still compares its text against this toast.
     */
    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
        }
    }

    public static boolean checkDeviceHasNavigationBar() {
        return checkDeviceHasNavigationBar(EhkInstaller.getApp());
    }

    /**
     * 检查是否有虚拟按键
     *
     * @param context 上下文
     * @return 是否有虚拟按键
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the framework bool config_showNavigationBar. If getIdentifier finds nothing
        // it returns 0, and the answer stays false.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // Reads the system property through reflection. A value of "1" forces false, "0" forces
        // true, and any other value keeps the resource answer. A reflection failure is swallowed,
        // so the resource answer is returned.
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }
        return hasNavigationBar;
    }

    /**
     * Builds a toast with the library's custom layout instead of the platform default view.
     */
    private static Toast createToast(Context context, CharSequence text, int duration) {
        Toast t = new Toast(context);
        // A null root is passed because a toast view has no parent to attach to.
        @SuppressLint("InflateParams")
        View v = LayoutInflater.from(context).inflate(R.layout.ehk_common_toast, null, false);
        // Stores the displayed text as a view tag so that showToast can later tell whether the
        // same text is already on screen.
        v.setTag(R.id.ehk_utils_tag_toast_content, text);
        t.setView(v);
        TextView tv_text = v.findViewById(R.id.tv_text);
        tv_text.setText(text);
        t.setDuration(duration);
        // The vertical margin is a fraction of the container height, here 10%.
        t.setMargin(0, 0.1F);
        return t;
    }

    /**
     * dp转px
     *
     * @param var dp值
     * @return px值
     */
    public static float dp2px(float var) {
        return dp2px(EhkInstaller.getApp(), var);
    }

    /**
     * dp转px
     *
     * @param var dp值
     * @return px值
     */
    public static float dp2px(Context context, float var) {
        // Multiplies by the display density. For example, 16dp at density 2.0 gives 32.0f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, var, context.getResources().getDisplayMetrics());
    }

    public static SpannableStringBuilder getColorBuilder(Context context, String text, @ColorRes int res) {
        return getColorBuilder(context, text, res, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Resolves the color resource with ContextCompat.getColor, then continues with the int-color
     * overload.
     */
    public static SpannableStringBuilder getColorBuilder(Context context, String text, @ColorRes int res, int flag) {
        return getColorBuilder(text, ContextCompat.getColor(context, res), flag);
    }

    public static SpannableStringBuilder getColorBuilder(String text, @ColorInt int color) {
        return getColorBuilder(text, color, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Every getColorBuilder overload ends here. A ForegroundColorSpan covers the whole text, and
     * the flag defaults to SPAN_EXCLUSIVE_EXCLUSIVE in the shorter overloads.
     */
    public static SpannableStringBuilder getColorBuilder(String text, @ColorInt int color, int flag) {
        return getSpan(text, new ForegroundColorSpan(color), flag);
    }

    public static SpannableStringBuilder getColorBuilder(String text, String color) {
        return getColorBuilder(text, color, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static SpannableStringBuilder getColorBuilder(String text, String color, int flag) {
        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // for a string it cannot parse.
        return getColorBuilder(text, Color.parseColor(color), flag);
    }

    /**
     * 获取当前进程的名称
     *
     * @return 当前进程的名称
     */
    public static String getCurrentProcessName() {
        return getCurrentProcessName(EhkInstaller.getApp());
    }

    /**
     * 获取当前进程的名称
     *
     * @return 当前进程的名称
     */
    public static String getCurrentProcessName(Context context) {
        // Searches the running app processes for the entry whose pid equals this process's pid. It
        // returns that entry's name, or StringX.empty() when no entry matches or the name is
        // empty.
        return ObjectX.safeRun(context,
                context_ -> {
                    ActivityManager am = (ActivityManager) context_.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                    ActivityManager.RunningAppProcessInfo processInfo = ListX.find(list,
                            info -> info.pid == android.os.Process.myPid());
                    if (processInfo != null && !TextUtils.isEmpty(processInfo.processName))
                        return processInfo.processName;
                    return StringX.empty();
                });
    }

    /**
     * Returns the first actual type argument of the object's direct generic superclass, or null
     * for null input or no arguments. The caller must pass an instance whose superclass is
     * parameterized, such as new ArrayList<String>(){}, which yields "class java.lang.String".
     */
    public static String getListGenericsName(Object tObject) {
        if (tObject == null) {
            return null;
        }
        Class<?> clz = tObject.getClass();
        ParameterizedType parameterizedType = (ParameterizedType) (clz.getGenericSuperclass());
        if (parameterizedType == null) {
            return null;
        }
        Type[] types = parameterizedType.getActualTypeArguments();
        if (types.length > 0) {
            return types[0].toString();
        } else {
            return null;
        }
    }

    /**
     * 获取底部虚拟按键栏的高度
     *
     * @return 底部虚拟按键栏的高度
     */
    public static int getNavigationBarHeight() {
        return getNavigationBarHeight(EhkInstaller.getApp());
    }

    /**
     * 获取底部虚拟按键栏的高度
     *
     * @param context 上下文
     * @return 底部虚拟按键栏的高度
     */
    public static int getNavigationBarHeight(Context context) {
        // Returns the framework navigation_bar_height in pixels only when
        // checkDeviceHasNavigationBar reports a bar; otherwise it returns 0.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        boolean checkDeviceHasNavigationBar = checkDeviceHasNavigationBar(context);
        return checkDeviceHasNavigationBar ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getNegativeStateEnabledColor(ColorStateList colorStateList) {
        // Uses the fixed default shown here when the selector has no matching state.
        return getNegativeStateEnabledColor(colorStateList, 16777215);
    }

    /**
     * 获取颜色选择器否定值的颜色,也就是 state_enabled取否定值时，一般为禁止...
     *
     * @param colorStateList 颜色选择器
     * @param defValue       错误时的默认值
     * @return 颜色
     */
    public static int getNegativeStateEnabledColor(ColorStateList colorStateList, @ColorInt int defValue) {
        // A state set holding the negated state_enabled attribute matches a selector item declared
        // with state_enabled="false". defValue is returned when no item matches.
        return colorStateList.getColorForState(new int[]{-android.R.attr.state_enabled}, defValue);
    }

    public static Size getScreenSize() {
        // The top activity may be absent, in which case the Activity overload falls back to the
        // application's window manager.
        return getScreenSize(EhkInstaller.getTopActivity());
    }

    /**
     * 获取屏幕尺寸
     *
     * @return 屏幕尺寸
     */
    public static Size getScreenSize(Activity activity) {
        WindowManager windowManager;
        if (activity != null) {
            windowManager = activity.getWindowManager();
        } else {
            windowManager = (WindowManager) EhkInstaller.getApp().getSystemService(Context.WINDOW_SERVICE);
        }
        // Fills the metrics from the default display. Size holds width first, then height, in
        // pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Spans the whole string from 0 to length with SPAN_EXCLUSIVE_EXCLUSIVE. The next overload
     * lets the caller choose the flag.
     */
    public static SpannableStringBuilder getSpan(String text, Object span) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder getSpan(String text, Object span, int flag) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(span, 0, text.length(), flag);
        return builder;
    }

    /**
     * 获取顶部状态栏的高度
     *
     * @return 顶部状态栏的高度
     */
    public static int getStatusBarHeight() {
        return getStatusBarHeight(EhkInstaller.getApp());
    }

    /**
     * 获取顶部状态栏的高度
     *
     * @param context 上下文
     * @return 顶部状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the framework status_bar_height dimension and returns its size converted to
        // whole pixels.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 是否拥有闪光灯功能
     * {@link  PackageManager#FEATURE_CAMERA_FLASH}
     */
    public static boolean hasFlash() {
        return hasFlash(EhkInstaller.getApp());
    }

    /**
     * 是否拥有闪光灯功能
     *
     * @param context 上下文
     * @see PackageManager#FEATURE_CAMERA_FLASH
     */
    public static boolean hasFlash(Context context) {
        // Asks the PackageManager whether the device reports the camera flash feature.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Hides the keyboard using the decor view's window token. A null activity is a no-op.
     */
    public static void hideSoftInputFromWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View decorView = activity.getWindow().getDecorView();
        inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
    }

    public static void hideSoftInputFromWindow(Context context) {
        // instanceof is false for null, so a null or non-Activity context returns without doing
        // anything.
        if (!(context instanceof Activity)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View handler = ((Activity) context).getWindow().getDecorView();
        inputMethodManager.hideSoftInputFromWindow(handler.getWindowToken(), 0);
    }

    /**
     * Tests whether the touch's raw screen coordinates fall inside the view's on-screen rectangle,
     * built from its location and measured size.
     */
    public static boolean isInnerBounds(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x1 = location[0];
        int y1 = location[1];
        int x2 = x1 + view.getMeasuredWidth();
        int y2 = y1 + view.getMeasuredHeight();
        float x = event.getRawX();
        float y = event.getRawY();
        // The bounds are strict, so edge points count as outside. For a view at x=100 with width
        // 50, only x values between 100 and 150, exclusive, pass.
        return x > x1 && x < x2 && y > y1 && y < y2;
    }

    /**
     * 判断屏幕是否亮着
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH). Older devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    public static Handler newHandler(String name, int priority) {
        return new Handler(newLooper(name, priority));
    }

    /**
     * Starts a new HandlerThread and returns its Looper. getLooper blocks until that thread has
     * prepared the Looper. Nothing here quits the thread, so the caller owns the Looper and must
     * quit it.
     */
    public static Looper newLooper(String name, int priority) {
        HandlerThread handlerThread = new HandlerThread(name, priority);
        handlerThread.start();
        return handlerThread.getLooper();
    }

    /**
     * Returns an array aligned with parameterTypes, where slot i holds the value for key
     * parameterTypes[i].first. Saved state wins over the Intent. The method returns null when both
     * are null.
     */
    public static Object[] onCreateSavedInstanceStateWithIntentDelegate(Bundle savedInstanceState,
                                                                        Intent intent,
                                                                        Pair<String, Class<?>>[] parameterTypes) {
        Object[] objects = null;
        if (savedInstanceState != null) {
            objects = new Object[parameterTypes.length];
            for (int index = 0; index < parameterTypes.length; index++) {
                // Saved state is read by key only, and the declared class is ignored.
                objects[index] = savedInstanceState.get(parameterTypes[index].first);
            }
        } else if (intent != null) {
            objects = new Object[parameterTypes.length];
            for (int index = 0; index < parameterTypes.length; index++) {
                String name = parameterTypes[index].first;
                Class<?> value = parameterTypes[index].second;
                // Class checks use identity, so a concrete Parcelable or Serializable subclass, or
                // any unlisted class, leaves its slot null.
                if (value == byte.class || value == Byte.class) {
                    // Missing numeric extras give 0 for byte, char and short, and -1 for int,
                    // long, float and double. A missing boolean gives false, and array or object
                    // extras give null.
                    objects[index] = intent.getByteExtra(name, (byte) 0);
                } else if (value == byte[].class || value == Byte[].class) {
                    objects[index] = intent.getByteArrayExtra(name);
                } else if (value == char.class || value == Character.class) {
                    objects[index] = intent.getCharExtra(name, (char) 0);
                } else if (value == char[].class || value == Character[].class) {
                    objects[index] = intent.getCharArrayExtra(name);
                } else if (value == short.class || value == Short.class) {
                    objects[index] = intent.getShortExtra(name, (short) 0);
                } else if (value == short[].class || value == Short[].class) {
                    objects[index] = intent.getShortArrayExtra(name);
                } else if (value == int.class || value == Integer.class) {
                    objects[index] = intent.getIntExtra(name, -1);
                } else if (value == int[].class || value == Integer[].class) {
                    objects[index] = intent.getIntArrayExtra(name);
                } else if (value == long.class || value == Long.class) {
                    objects[index] = intent.getLongExtra(name, -1);
                } else if (value == long[].class || value == Long[].class) {
                    objects[index] = intent.getLongArrayExtra(name);
                } else if (value == float.class || value == Float.class) {
                    objects[index] = intent.getFloatExtra(name, -1);
                } else if (value == float[].class || value == Float[].class) {
                    objects[index] = intent.getFloatArrayExtra(name);
                } else if (value == double.class || value == Double.class) {
                    objects[index] = intent.getDoubleExtra(name, -1);
                } else if (value == double[].class || value == Double[].class) {
                    objects[index] = intent.getDoubleArrayExtra(name);
                } else if (value == boolean.class || value == Boolean.class) {
                    objects[index] = intent.getBooleanExtra(name, false);
                } else if (value == boolean[].class || value == Boolean[].class) {
                    objects[index] = intent.getBooleanArrayExtra(name);
                } else if (value == CharSequence.class) {
                    objects[index] = intent.getCharSequenceExtra(name);
                } else if (value == CharSequence[].class) {
                    objects[index] = intent.getCharSequenceArrayExtra(name);
                } else if (value == String.class) {
                    objects[index] = intent.getStringExtra(name);
                } else if (value == String[].class) {
                    objects[index] = intent.getStringArrayExtra(name);
                } else if (value == Parcelable.class) {
                    objects[index] = intent.getParcelableExtra(name);
                } else if (value == Parcelable[].class) {
                    objects[index] = intent.getParcelableArrayExtra(name);
                } else if (value == Serializable.class) {
                    objects[index] = intent.getSerializableExtra(name);
                } else if (value == Bundle.class) {
                    objects[index] = intent.getBundleExtra(name);
                } else if (value == ArrayList.class) {
                    ArrayList<Integer> list_val_i = intent.getIntegerArrayListExtra(name);
                    ArrayList<CharSequence> list_val_s = intent.getCharSequenceArrayListExtra(name);
                    ArrayList<String> list_val_l = intent.getStringArrayListExtra(name);
                    ArrayList<? extends Parcelable> list_val_p = intent.getParcelableArrayListExtra(name);
                    if (list_val_i != null) {
                        objects[index] = list_val_i;
                    } else if (list_val_s != null) {
                        objects[index] = list_val_s;
                    } else if (list_val_l != null) {
                        objects[index] = list_val_l;
                    } else if (list_val_p != null) {
                        objects[index] = list_val_p;
                    } else {
                        objects[index] = new ArrayList<>();
                    }
                }
            }
        }
        return objects;
    }

    /**
     * 增加震动感
     *
     * @param vibrator 震动器
     */
    @RequiresPermission(android.Manifest.permission.VIBRATE)
    public static void postTouchFeed(Vibrator vibrator) {
        // API 26+ uses a 25 ms one-shot effect at default amplitude. Older versions use the legacy
        // vibrate(long) call with the same duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(25);
        }
    }

    /**
     * px转dp
     *
     * @param var px值
     * @return dp值
     */
    public static int px2dp(float var) {
        return px2dp(EhkInstaller.getApp(), var);
    }

    /**
     * px转dp
     *
     * @param var px值
     * @return dp值
     */
    public static int px2dp(Context context, float var) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Divides by density and adds 0.5 before truncating to int, which rounds to the nearest
        // value. For example, 45px at density 2.0 gives 22.5 + 0.5, truncated to 23.
        return (int) (var / density + 0.5f);
    }

    @Description("此方法不会因为Activity生命周期影响执行")
    public static void runOnUiHandlerThread(Blocker runBlock) {
        // Uses the shared main-looper handler, so no activity is involved.
        runOnUiThread(UI.get(), runBlock);
    }

    @Description("此方法不会因为Activity生命周期影响执行")
    public static void runOnUiThread(Handler uiHandler, Blocker runBlock) {
        // On the main thread the block runs inline, before anything already queued. From other
        // threads it is posted to the handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runBlock.block();
        } else {
            uiHandler.post(runBlock::block);
        }
    }

    @Description("此方法如果Activity被标记为isFinishing,则不会执行 {@param runBlock}")
    public static void runOnUiThread(Blocker runBlock) {
        // Takes the Activity.runOnUiThread path, which has no delay.
        runOnUiThread(runBlock, false);
    }

    @Description("此方法如果Activity被标记为isFinishing,则不会执行 {@param runBlock}")
    public static void runOnUiThread(Blocker runBlock, long delayMills) {
        // A delay forces the decor-view path, because only that path honors delayMills.
        runOnUiThread(runBlock, true, delayMills);
    }

    @Description("此方法如果Activity被标记为isFinishing,则不会执行 {@param runBlock}")
    public static void runOnUiThread(Blocker runBlock, boolean useNecessaryCallset) {
        runOnUiThread(runBlock, useNecessaryCallset, 0);
    }

    @Description("此方法如果Activity被标记为isFinishing,则不会执行 {@param runBlock}")
    public static void runOnUiThread(Blocker runBlock, boolean useNecessaryCallset, long delayMills) {
        // Does nothing when there is no top activity or it is already finishing.
        Activity activity = EhkInstaller.getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            Runnable runnable = () -> {
                // Checks again because the activity may start finishing between posting and
                // running.
                if (!activity.isFinishing()) { //每次执行前，再次检查一次
                    ObjectX.safeRun(runBlock, Blocker::block);
                }
            };
            if (useNecessaryCallset) {
                // postDelayed on the decor view queues the runnable even when already on the main
                // thread.
                activity.getWindow().getDecorView().postDelayed(runnable, delayMills);
            } else {
                // Activity.runOnUiThread runs inline on the UI thread and posts otherwise.
                // delayMills is ignored on this path.
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Applies the same factor on both axes.
     */
    public static void setScale(View view, float scaleVal) {
        view.setScaleX(scaleVal);
        view.setScaleY(scaleVal);
    }

    public static void setWidthWithHeight(View view, int width, int height) {
        // The view must already have layout params. setLayoutParams is called again so the new
        // size triggers a layout pass.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param context context
     * @param resId   字符资源Id
     */
    public static void showToast(Context context, @StringRes int resId) {
        // Defaults to Toast.LENGTH_LONG.
        showToast(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param context  context
     * @param resId    字符资源Id
     * @param duration Toast.LENGTH_SHORT 或  Toast.LENGTH_LONG
     */
    public static void showToast(Context context, @StringRes int resId, int duration) {
        // Resolves the string first. The null handler routes display through the top activity.
        showToast(null, context, context.getString(resId), duration);
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param context of CharSequence
     * @param text    of CharSequence
     */
    public static void showToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param context  context
     * @param text     of CharSequence
     * @param duration Toast.LENGTH_SHORT 或  Toast.LENGTH_LONG
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        showToast(null, context, text, duration);
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param uiHandler uiHandler
     * @param context   context
     * @param text      of CharSequence
     * @param duration  Toast.LENGTH_SHORT 或  Toast.LENGTH_LONG
     */
    public static void showToast(Handler uiHandler, Context context, CharSequence text, int duration) {
        // A null context, or text that is null or empty, returns before anything is queued.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Reuses the current toast only when its tagged text equals the new text, then refreshes
        // text and duration and shows it again. Otherwise it cancels the old toast and creates a
        // new one. For example, "Saved" twice reuses one toast, while "Saved" then "Error"
        // replaces it.
        Runnable runnable = () -> {
            if (sToast != null) {
                View view = sToast.getView();
                boolean useNewToast = true;
                // Without a view there is no tag to compare, so a new toast is created.
                if (view != null) {
                    CharSequence content = (CharSequence) view.getTag(R.id.ehk_utils_tag_toast_content);
                    if (content != null && content.equals(text)) {
                        TextView tv = view.findViewById(R.id.tv_text);
                        tv.setText(text);
                        sToast.setDuration(duration);
                        useNewToast = false;
                    }
                }
                if (useNewToast) {
                    sToast.cancel();
                    sToast = createToast(context, text, duration);
                }
            } else {
                sToast = createToast(context, text, duration);
            }
            sToast.show();
        };
        // With a handler the toast goes to that handler's thread. Without one it depends on the
        // top activity and is skipped when none exists or it is finishing.
        if (uiHandler != null) {
            runOnUiThread(uiHandler, runnable::run);
        } else {
            runOnUiThread(runnable::run);
        }
    }

    /**
     * 通用的Toast显示(支持在子线程中进行显示)
     *
     * @param text     of CharSequence
     * @param duration Toast.LENGTH_SHORT 或  Toast.LENGTH_LONG
     */
    public static void showToast(CharSequence text, int duration) {
        // Uses the application context and the UI handler, so showing does not depend on any
        // activity.
        showToast(UI.get(), EhkInstaller.getApp(), text, duration);
    }

    /**
     * sp转px
     *
     * @param sp sp值
     * @return px值
     */
    public static float sp2px(float sp) {
        return sp2px(EhkInstaller.getApp(), sp);
    }

    /**
     * sp转px
     *
     * @param sp sp值
     * @return px值
     */
    public static float sp2px(Context context, float sp) {
        // SP units also follow the user's font scale through scaledDensity. For example, 14sp at
        // scaledDensity 3.0 gives 42.0f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
