package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.platform.app.impl.WbxWebAuthDialogFragment;
import com.fenretix.utils.function.Consumer1;

/**
 * The dialog offering password-free payment on the pay code page: the free-password agreement
 * page, a "not again for 30 days" checkbox, and open / not now buttons. Each callback gets the
 * dialog and the checkbox state, and dismisses the dialog itself.
 */
public final class AuthFreePasswordWebDialog {

    private AuthFreePasswordWebDialog() {
    }

    public static DialogFragment getInstance(Activity activity,
                                             Consumer1<DialogFragment, Boolean> onSubmit,
                                             Consumer1<DialogFragment, Boolean> onCancel) {
        return ((WbxWebAuthDialogFragment) WbxWebAuthDialogFragment.getInstance(
                activity.getString(R.string.wbx_sdk_title_free_password_payment),
                Uri.parse(WbxSdkConstants.INSTANCE.getEnvironment().getFreePasswordAgreementUrl()),
                activity.getString(R.string.wbx_sdk_free_password_not_again_30_days)))
                .setSubmitListener(activity.getString(R.string.wbx_sdk_free_password_open), onSubmit)
                .setCancelListener(activity.getString(R.string.wbx_sdk_free_password_not_now), onCancel);
    }
}
