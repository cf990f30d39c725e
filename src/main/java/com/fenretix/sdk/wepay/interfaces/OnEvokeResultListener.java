/*
 * Declares the callbacks that report the outcome of an evoke. One general method receives the
 * AuthType together with the status and text, and one typed method per operation receives only the
 * status and text.
 */
package com.fenretix.sdk.wepay.interfaces;

import com.fenretix.utils.annotation.Description;

@Description("唤起业务结果监听接口")
public interface OnEvokeResultListener {
    @Description("所有业务回调都会先触发该函数")
    void onEvokeResult(AuthType type, Status status, String desc);

    @Description("唤起安全设置页面")
    void onAccessSafetyResult(Status status, String desc);

    @Description("唤起卡列表页面")
    void onAccessCardListResult(Status status, String desc);

    @Description("唤起我的付款码")
    void onAccessOwnPaycodeResult(Status status, String desc);

    @Description("首次设置支付密码")
    void onFirstPasswordResult(Status status, String desc);

    @Description("发起充值")
    void onRechargeResult(Status status, String desc);

    @Description("发起转账")
    void onTransferResult(Status status, String desc);

    @Description("发起提现")
    void onWithholdingResult(Status status, String desc);

    @Description("发起发红包")
    void onRedPacketResult(Status status, String desc);

    @Description("微包支付和服务号支付")
    void onAppPayResult(Status status, String desc);

    @Description("WEB支付")
    void onWebPayResult(Status status, String desc);

    @Description("确认密码")
    void onValidatePasswordResult(Status status, String desc);


    @Description("解除沉默账户")
    void onSilenceRescindResult(Status status, String desc);

    @Description("人像认证")
    void onAuthPersonResult(Status status, String desc);

    @Description("下载安装证书")
    void onInstallCerResult(Status status, String desc);

    @Description("校验数字证书校验")
    void onVerifyCertResult(Status status, String desc);


    @Description("手动下载证书")
    void onManualCheckCerResult(Status status, String desc);

    @Description("自动下载证书")
    void onAutoCheckCerResult(Status status, String desc);
}
