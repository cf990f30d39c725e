package com.fenretix.sdk.wepay.platform.app;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment whose window takes a fixed share of the screen width and wraps its height.
 */
public abstract class WbxBasePercentageDialogFragment extends DialogFragment {

    private static final float WIDTH_PERCENTAGE = 0.85f;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setLayout((int) (metrics.widthPixels * WIDTH_PERCENTAGE), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
