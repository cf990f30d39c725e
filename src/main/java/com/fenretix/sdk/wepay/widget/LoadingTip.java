/*
 * Shows and hides a loading dialog for each activity, keeping it as a tag on the activity's decor
 * view so repeated shows reuse the same dialog. The tag is cleared when the dialog is hidden, when
 * the activity stops or when the back key closes it, and the next show then builds a fresh dialog.
 * One instance exists, held by Helper, and it registers with WbxContext for activity callbacks.
 * Every show and hide overload resolves activities through WbxContext and ends in show(Activity)
 * or hide(Activity), which do their view work on the UI thread.
 */
package com.fenretix.sdk.wepay.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.installer.OnTopContextListener;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;

/**
 * loading组件
 */
public class LoadingTip implements ProtectedLoadingTip, OnTopContextListener {
    private static final int KEY_LOADING_DIALOG = R.id.wbx_sdk_tag_page_loading_dialog;
    /**
     * Tag key for a Handler on the decor view; this class only clears that Handler when the
     * activity is destroyed.
     */
    private static final int KEY_UI_HANDLER = R.id.wbx_sdk_tag_ui_handler;

    //region 单例相关
    public static ProtectedLoadingTip getInstance() {
        return Helper.getInstance();
    }

    private LoadingTip() {
        // Registering here means the instance starts receiving stop and destroy callbacks as soon
        // as Helper is first used.
        WbxContext.getInstance().registerTopContextListener(this);
    }

    public static final class Helper {
        /**
         * The holder class creates the instance when Helper is first accessed, so it is built once
         * by the JVM's class initialisation.
         */
        private static final LoadingTip INSTANCE = new LoadingTip();

        private Helper() {

        }

        public static LoadingTip getInstance() {
            return INSTANCE;
        }
    }
    //endregion

    @Override
    public void show(Activity activity) {
        // A finishing activity gets no dialog, because its window is about to go away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AndroidX.runOnUiThread(() -> {
            // A dialog already cached on this decor view is shown again instead of being built
            // anew.
            AlertDialog dialog = (AlertDialog) activity.getWindow().getDecorView().getTag(KEY_LOADING_DIALOG);
            if (dialog == null) {
                dialog = ServiceManager.getStyleApi().getCustomLoading(activity);

                // loading阻断back键，超过限制次数后关闭
                if (!WbxSdkConstants.GlobalConfig.isDisableBackKeyOnLoadingTip()) {
                    // Unless global config disables it, the listener lets the first limitCount
                    // back-key releases through unconsumed. The next release clears the tag and
                    // dismisses the dialog. The counter lives in the listener, so it is not reset
                    // when the cached dialog is shown again.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        private final Activity obj = activity;
                        private int limitCount = WbxSdkConstants.GlobalConfig.getBackKeyLimitCountOnLoadingTip();

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only ACTION_UP is counted, so each press counts once. Example: with
                            // a limit of 2, the first two releases return false and the third
                            // dismisses.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                if (limitCount > 0) {
                                    limitCount--;
                                    return false;
                                }
                                if (obj != null) {
                                    // Clearing the tag makes the next show build a new dialog with
                                    // a fresh counter.
                                    obj.getWindow().getDecorView().setTag(LoadingTip.getLoadingDialogKey(), null);
                                }
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                }

                // Cached on the decor view so hide, isShowing and the lifecycle callbacks can find
                // this activity's dialog.
                activity.getWindow().getDecorView().setTag(KEY_LOADING_DIALOG, dialog);
            }
            if (dialog == null) {
                return;
            }

            try {
                // Window and show errors are printed, not thrown, so a failed show does not crash
                // the caller.
                dialog.getWindow().setWindowAnimations(R.style.WbxSdkAnimation_Dialog_Loading);// 设置窗口动画
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void show(int flags, Class<? extends Activity>[] excludeClassList) {
        // The matching activities are copied into an array, and each one gets its own dialog.
        Activity[] activities = WbxContext.getInstance().findActivityList(excludeClassList, flags).toArray(new Activity[0]);
        for (Activity obj : activities) {
            show(obj);
        }
    }

    @Override
    public void showForSdkActivity() {
        Activity topActivity = peekActivity();
        // The top activity is matched by identity against the SDK's activity list, so this
        // overload targets the top activity only as one of the SDK's activities.
        show(ListX.find(WbxContext.getInstance().getSdkActivityList(), v -> v == topActivity));
    }

    @Override
    public void show(Class<? extends Activity>[] excludeClassList) {
        // Flags 0 means the list is filtered only by the excluded classes.
        show(0, excludeClassList);
    }

    @Override
    public void show() {
        show(peekActivity());
    }

    @Override
    public void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        AndroidX.runOnUiThread(() -> {
            if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
                return;
            }
            AlertDialog dialog = (AlertDialog) activity.getWindow().getDecorView().getTag(KEY_LOADING_DIALOG);
            if (dialog == null) {
                return;
            }
            // The key listener is detached and the tag cleared before dismissing, so a later show
            // starts over with a new dialog and counter.
            dialog.setOnKeyListener(null);
            activity.getWindow().getDecorView().setTag(KEY_LOADING_DIALOG, null);
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        });
    }

    public static int getLoadingDialogKey() {
        return KEY_LOADING_DIALOG;
    }

    @Override
    public void hideNonSdkActivity() {
        for (Activity activity : WbxContext.getInstance().getNonSdkActivityList()) {
            hide(activity);
        }
    }

    @Override
    public void hide(int flags, Class<? extends Activity>[] excludeClassList) {
        AndroidX.runOnUiThread(() -> {
            // The activity lookup runs on the UI thread as well, before each hide(Activity) call.
            Activity[] activities = WbxContext.getInstance().findActivityList(excludeClassList, flags).toArray(new Activity[0]);
            for (Activity activity : activities) {
                hide(activity);
            }
        });
    }

    @Override
    public void hide(Class<? extends Activity>[] excludeClassList) {
        hide(0, excludeClassList);
    }

    @Override
    public void hide() {
        hide(peekActivity());
    }

    @Override
    public boolean isShowing(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.getWindow() == null) {
            return false;
        }
        if (activity.getWindow().getDecorView() == null) {
            return false;
        }

        Object tag = activity.getWindow().getDecorView().getTag(KEY_LOADING_DIALOG);
        // False unless a cached dialog exists and is currently visible.
        return tag instanceof AlertDialog && ((AlertDialog) tag).isShowing();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 暂不处理
    }

    /**
     * 该Activity注销后,注销掉用于切换提示的handler检测.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        if (activity.getWindow().getDecorView() == null) {
            return;
        }

        // Both lifecycle cleanups lock on the class object, so they do not interleave with each
        // other.
        synchronized (LoadingTip.class) {
            View decorView = activity.getWindow().getDecorView();
            // Only a Handler stored under the tag has its pending callbacks and messages removed;
            // the tag is then cleared in either case.
            ObjectX.safeConvert(
                    decorView.getTag(KEY_UI_HANDLER),
                    v -> v instanceof Handler ? (Handler) v : null,
                    v -> v.removeCallbacksAndMessages(null));
            decorView.setTag(KEY_UI_HANDLER, null);
        }
    }

    /**
     * 该Activity停止后,隐藏对话框.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        if (activity.getWindow().getDecorView() == null) {
            return;
        }
        synchronized (LoadingTip.class) {
            View decorView = activity.getWindow().getDecorView();
            // A stopped activity has its dialog dismissed, and clearing the tag means it gets a
            // new dialog when shown again.
            ObjectX.safeConvert(
                    decorView.getTag(KEY_LOADING_DIALOG),
                    v -> v instanceof AlertDialog ? (AlertDialog) v : null,
                    Dialog::dismiss);
            decorView.setTag(KEY_LOADING_DIALOG, null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Nothing to do when an activity is created.
    }

    private Activity peekActivity() {
        // The top activity comes from WbxContext, and the no-argument show and hide use it as
        // their target.
        return WbxContext.getInstance().peekActivity();
    }
}
