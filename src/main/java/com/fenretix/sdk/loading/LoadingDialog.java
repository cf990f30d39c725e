/*
 * A progress dialog in the SDK's loading style that swaps in its own loading layout when created
 * and cannot be cancelled by the user.
 */
package com.fenretix.sdk.loading;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.fenretix.sdk.wecash.R;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context, R.style.WbxSdkLoadingDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbx_sdk_dialog_common_loading);
        // With cancelable off, the back key does not close the dialog, so only a dismiss call from
        // code removes it.
        setCancelable(false);
    }
}
