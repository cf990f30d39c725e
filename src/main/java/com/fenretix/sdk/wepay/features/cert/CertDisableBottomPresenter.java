/*
 * Sends the certificate-disable request for the bottom dialog and reports the outcome through
 * callbacks. onCreate must run before onHttpDeleteCert, because it fetches the view's
 * failure-handler delegate, which shows loading and handles errors. The endpoint is chosen by
 * whether the device is this one. Success runs the optional success blocker. Failure runs
 * failureBlock only for one specific result error code.
 */
package com.fenretix.sdk.wepay.features.cert;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.domain.bo.DeleteCertBO;
import com.fenretix.sdk.wepay.features.AbstractWbxPresenter;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;

public class CertDisableBottomPresenter extends AbstractWbxPresenter<CertDisableBottomViewApi> implements CertDisableBottomPresenterApi {

    /**
     * Null until onCreate, so onHttpDeleteCert before onCreate throws.
     */
    private WbxFailureHandlerActivityDelegate mFailureHandlerDelegate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFailureHandlerDelegate = mViewAPI.getWbxFailureHandlerActivityDelegate();
    }

    @Override
    public void onHttpDeleteCert(boolean isSelfDevices, String deviceNo, @Nullable Blocker successBlocker, Blocker failureBlock) {
        mFailureHandlerDelegate.handlerLoading(true);
        // The response value is ignored. The success blocker runs before loading is turned off, so
        // the activity may already be finishing when loading ends.
        Consumer consumer = unused -> {
            if (successBlocker!=null){
                successBlocker.block();
            }
            mFailureHandlerDelegate.handlerLoading(false);
        };

        // Every failure goes to the delegate first. failureBlock is not null-checked, so it has to
        // be non-null whenever that error code can arrive.
        Consumer<Failure> failureConsumer = failure -> {
            mFailureHandlerDelegate.handleFailure(failure);
            // 处理失败的情况
            if ((failure instanceof Failure.WbxResultError) && ("EJ0000998".equals(((Failure.WbxResultError) failure).getErrorCode()))) {
                failureBlock.block();
            }
        };
        // This device goes through deleteCert with a two-argument DeleteCertBO whose flag is
        // false. Another device goes through deleteCertLogic with the one-argument constructor.
        if (isSelfDevices) {
            getWePayApi().deleteCert(
                    new DeleteCertBO(false, deviceNo),
                    consumer
                    , failureConsumer);
        } else {
            getWePayApi().deleteCertLogic(new DeleteCertBO(deviceNo),
                    consumer
                    , failureConsumer);
        }
    }
}
