/*
 * View-side contract for the checkout counter. It hands out the payment-window and
 * payment-method-drawer delegates, runs a permission check with a callback, shows the face-payment
 * retry dialog and reports whether the bank card is valid. SILENT_LIVENESS_REQUEST_CODE is the
 * request code kept for the silent liveness step.
 */
package com.fenretix.sdk.wepay.features.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.platform.mvp.annotations.ViewAPI;
import com.fenretix.utils.function.Blocker;

/**
 * 收银台相关View端接口
 */
@ViewAPI
public interface CheckoutCounterApi extends AbstractWbxMixinDelegateViewApi {

    /**
     * 静默活体请求码
     */
    int SILENT_LIVENESS_REQUEST_CODE = 100;

    /**
     * 支付窗口布局视图层控制api
     *
     * @return PaymentWindowLayoutDelegate
     */
    PaymentWindowLayoutDelegate getPaymentWindowLayoutDelegate();

    /**
     * Returns the drawer delegate whose adapter and enter/leave slides show the payment-method
     * list.
     */
    PaymentMethodDrawerLayoutDelegate getPaymentMethodDrawerLayoutDelegate();

    /**
     * 检查权限申请，带回调
     *
     * @param onResult 权限授予成功后，回调方法
     */
    void checkPermission(@NonNull Blocker onResult);

    /**
     * 显示人脸支付失败重新尝试人脸支付对话框
     *
     * @param isShowRetryBtn 是否显示重新尝试按钮
     * @param msg 显示文字
     * @param msg2 显示文字
     */
    void showTryAgainScanFaceDialog(boolean isShowRetryBtn, @Nullable String msg, @Nullable String msg2);

    // 是否为有效银行卡
    boolean isValidBankCard();
}
