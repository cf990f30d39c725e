/*
 * Builds and shows a non-cancelable AlertDialog with an optional negative and positive button, and
 * calls the matching Consumer with that button's text. The listeners and the negative text color
 * live in fields, so they can be set before or after showMessage. The color is applied again right
 * after show(), because the dialog's buttons exist only once it is shown. Each showMessage call
 * replaces the dialog held in mDialog, and dismiss acts on that dialog.
 */
package com.fenretix.sdk.wepay.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.ColorInt;

import com.fenretix.utils.function.Consumer;

/**
 * Message dialog with up to two buttons. A button whose text is empty is not shown. Each listener
 * receives the text of the button that was pressed; the dialog closes on either button.
 */
public class Alert2ChooseDialog {

    private Consumer<String> mOnConfirmClickListener;
    private Consumer<String> mOnCancelClickListener;
    /**
     * Integer rather than int, so null means no color was set and the button keeps its theme
     * color.
     */
    private Integer mNegativeTextColor;
    /**
     * Null until the first showMessage that gets past its guard.
     */
    private AlertDialog mDialog;

    public Alert2ChooseDialog() {
    }

    public Alert2ChooseDialog setOnConfirmClickListener(Consumer<String> listener) {
        this.mOnConfirmClickListener = listener;
        return this;
    }

    /**
     * The click lambdas read this field when the button is pressed, so a listener set after
     * showMessage still takes effect.
     */
    public Alert2ChooseDialog setOnCancleClickListener(Consumer<String> listener) {
        this.mOnCancelClickListener = listener;
        return this;
    }

    /**
     * Works before or after showMessage: the color is stored, and it is applied now if a dialog
     * exists, or else right after the next show().
     */
    public void setNegativeTextColor(@ColorInt int color) {
        this.mNegativeTextColor = color;
        applyNegativeTextColor();
    }

    private void applyNegativeTextColor() {
        if (mDialog == null || mNegativeTextColor == null) {
            return;
        }
        Button button = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Null when the dialog has no negative button, for example when showMessage got an empty
        // negative text.
        if (button != null) {
            button.setTextColor(mNegativeTextColor);
        }
    }

    public void showMessage(Activity activity, CharSequence message, String negative, String positive) {
        // Nothing is shown in this case, and mDialog keeps whatever dialog it held before.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false);
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (mOnCancelClickListener != null) {
                    mOnCancelClickListener.accept(negative);
                }
            });
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                if (mOnConfirmClickListener != null) {
                    mOnConfirmClickListener.accept(positive);
                }
            });
        }
        // From here on, dismiss and the color setter act only on this newest dialog.
        mDialog = builder.create();
        mDialog.show();
        // This must run after show(); before that, getButton has no button to color.
        applyNegativeTextColor();
    }

    public void dismiss() {
        // The isShowing check makes repeated calls, or calls after the user closed the dialog, do
        // nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
