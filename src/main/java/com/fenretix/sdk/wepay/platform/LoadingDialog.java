package com.fenretix.sdk.wepay.platform;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.fenretix.sdk.wepay.R;

/**
 * Default loading dialog of the wallet SDK (see WalletPay.setCustomLoading): a spinner that the
 * back key cannot close.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context, R.style.WbxSdkLoadingDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wbx_sdk_dialog_common_loading);
        setCancelable(false);
    }
}
