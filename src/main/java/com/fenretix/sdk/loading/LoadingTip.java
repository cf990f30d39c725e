/*
 * Keeps at most one loading dialog per activity by storing it as a tag on the activity's decor
 * view, so every static method finds it through the activity alone. show and hide do their work
 * through AndroidX.runOnUiThread, while isShowing and the two lifecycle hooks act on the caller's
 * thread. show reuses the tagged dialog or creates and tags a LoadingDialog. hide and
 * onStopActivity dismiss it and clear the tag, so the next show builds a fresh one.
 * onDestroyActivity drops every pending message of a Handler kept under a second tag key.
 */
package com.fenretix.sdk.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.fenretix.sdk.wecash.R;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;

/**
 * 加载类
 */
public class LoadingTip {

    /**
     * Tag key on the decor view, so the dialog is held by the view rather than by a static field.
     */
    private static final int KEY_LOADING_DIALOG = R.id.wbx_sdk_tag_page_loading_dialog;
    private static final int KEY_UI_HANDLER = R.id.wbx_sdk_tag_ui_handler;

    /**
     * A null activity is a no-op, and a missing window or decor view ends the runnable without
     * doing anything.
     */
    public static void hide(final Activity activity) {
        if (activity == null) {
            return;
        }
        AndroidX.runOnUiThread(() -> {
                    if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
                        return;
                    }
                    final View window = activity.getWindow().getDecorView();
                    AlertDialog dialog = (AlertDialog) window.getTag(KEY_LOADING_DIALOG);
                    if (null != dialog) {
                        // The tag is cleared whether or not the dialog is showing, so a hidden
                        // dialog is never reused after hide.
                        activity.getWindow().getDecorView().setTag(KEY_LOADING_DIALOG, null);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    public static boolean isShowing(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.getWindow() == null) {
            return false;
        }
        if (activity.getWindow().getDecorView() == null) {
            return false;
        }
        Object window = activity.getWindow().getDecorView().getTag(KEY_LOADING_DIALOG);
        // The instanceof test also covers a null tag, so an activity that never showed a dialog
        // reports false.
        return window instanceof AlertDialog && ((AlertDialog) window).isShowing();
    }

    public static void onDestroyActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        if (activity.getWindow().getDecorView() == null) {
            return;
        }
        // Shares the LoadingTip.class lock with onStopActivity, so the two tag updates never
        // interleave.
        synchronized (LoadingTip.class) {
            View window = activity.getWindow().getDecorView();
            // The first lambda maps any tag that is not a Handler to null, and the second drops
            // all of that Handler's work.
            ObjectX.safeConvert(window.getTag(KEY_UI_HANDLER), object -> {
                if (object instanceof Handler) {
                    return (Handler) object;
                }
                return null;
            }, it -> {
                // Passing null removes every pending callback and message, not only those with a
                // given token.
                it.removeCallbacksAndMessages(null);
            });
            window.setTag(KEY_UI_HANDLER, null);
        }
    }

    public static void onStopActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        if (activity.getWindow().getDecorView() == null) {
            return;
        }
        // Unlike hide, this dismisses on the caller's thread without posting and then clears the
        // tag.
        synchronized (LoadingTip.class) {
            View window = activity.getWindow().getDecorView();
            ObjectX.safeConvert(window.getTag(KEY_LOADING_DIALOG), object -> {
                if (object instanceof AlertDialog) {
                    return (AlertDialog) object;
                }
                return null;
            }, Dialog::dismiss);
            window.setTag(KEY_LOADING_DIALOG, null);
        }
    }

    public static void show(final Activity activity) {
        // A finishing activity gets no dialog. Unlike hide, the window is not null-checked before
        // getDecorView is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AndroidX.runOnUiThread(() -> {
                    View rootView = activity.getWindow().getDecorView();
                    AlertDialog dialog = (AlertDialog) rootView.getTag(KEY_LOADING_DIALOG);
                    // An existing tagged dialog is only re-shown. Its animations were already set
                    // when it was created.
                    if (null != dialog) {
                        try {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    final AlertDialog newDialog = new LoadingDialog(activity);
                    // The tag is set before show, so if show throws, the dialog stays tagged and
                    // the next call reuses it.
                    activity.getWindow().getDecorView().setTag(KEY_LOADING_DIALOG, newDialog);
                    try {
                        if (!newDialog.isShowing()) {
                            Window window = newDialog.getWindow();
                            window.setWindowAnimations(R.style.WbxSdkAnimation_Dialog_Loading);
                            newDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        });

    }
}
