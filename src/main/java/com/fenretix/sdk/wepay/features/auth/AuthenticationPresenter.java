/*
 * Drives one SMS-verified screen that either installs or updates a certificate or verifies the
 * user's identity, picking the path from the certificate status carried by wbxBundle's evoke. The
 * view pushes the typed ID number and SMS code in through the two setters. onHttpFetchSmsCode asks
 * for the matching SMS, keeps the returned kaptcha id and starts the injected cooldown timer.
 * onHttpInstallCert then checks the inputs and sends either generateCert or authUser. On success
 * the certificate path saves the returned pfx on one handler, waits for it on another, and
 * finishes on the main thread.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AuthenticationModelBO;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.GenerateCertBO;
import com.fenretix.sdk.wepay.domain.bo.SingleWalletIdBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.features.SmsAuthCodeCoolTimePresenterApi;
import com.fenretix.sdk.wepay.kernel.biz.bo.CertStatus;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.result.Either;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AuthenticationPresenter extends AbstractWbxMixinDelegatePresenter<AuthenticationApi> implements AuthenticationPresenterApi {

    /**
     * Spaces are stripped by setIdentificationNumber, and onHttpInstallCert stops while this is
     * null or empty.
     */
    private String mIdentificationNumber;//身份认证：身份证号
    /**
     * Injected instead of constructed. Both SMS paths start its timer, and every failure or
     * success path here disposes it.
     */
    @InjectPresenterFiled
    private SmsAuthCodeCoolTimePresenterApi mSmsAuthCodeCoolTimePresenterApi;

    /**
     * Filled from the SMS response on either path. onHttpInstallCert prefers it over the evoke's
     * kaptcha id, so a newly requested SMS overrides one handed in by the caller.
     */
    private String mKaptchaId;

    /**
     * Kept exactly as typed; unlike the ID number, spaces are not removed.
     */
    private String mSmsCaptchaCode;//验证码

    /**
     * Uses the same INSTALL/UPDATE test as onHttpInstallCert, so the SMS type always matches the
     * request the code is later sent with.
     */
    @Override
    public void onHttpFetchSmsCode() {
        handlerLoading(true);
        if (wbxBundle.getEvoke().getCertStatus() == CertStatus.INSTALL
                || wbxBundle.getEvoke().getCertStatus() == CertStatus.UPDATE) {//需安装或更新证书时发证书申请短信
            UserBehaviorTrackService.point(
                    wbxBundle.getEvokeCode().name(),
                    "准备发起证书申请下发短信请求"
            );

            // On success the loading state is cleared before the id is stored and the cooldown
            // begins; status and cause are tracked even though this is the success callback.
            getWePayApi().authSms(EncryptionBO.disable(), authSmsResultBean -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "证书申请下发短信请求成功",
                                MapX.toMap(new Pair<>("status", authSmsResultBean.getStatus())),
                                null,
                                MapX.toMap(new Pair<>("cause", authSmsResultBean.getCause()))
                        );
                        handlerLoading(false);
                        mKaptchaId = authSmsResultBean.getKaptchaId();
                        startSmsCodeCoolTimer();
                    },
                    failure -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "证书申请下发短信请求失败",
                                null,
                                null,
                                MapX.toMap(new Pair<>("cause", failure.getCause()))
                        );
                        handleFailure(failure);
                        // Stops the cooldown and sends (true, -1), the same finished shape the
                        // timer reports at zero or below, so the view leaves its counting state
                        // after a failed send.
                        mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
                        mViewAPI.onRefreshSmsCodeCoolTime(true, -1);
                    });
        } else {//身份认证发短信
            UserBehaviorTrackService.point(
                    wbxBundle.getEvokeCode().name(),
                    "准备发起身份认证下发短信请求"
            );
            // The wallet id is read from key storage at call time. Unlike the certificate path,
            // this success callback records no tracking point.
            getWePayApi().sendCaptcha(new SingleWalletIdBO(CommonUtils.getKeyStorage().getWallet().getWalletId()), sendSmsCaptchaResultBean -> {//发送短信succeed
                        handlerLoading(false);
                        mKaptchaId = sendSmsCaptchaResultBean.getKaptchaId();
                        startSmsCodeCoolTimer();
                    },
                    failure -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "身份认证下发短信请求失败",
                                null,
                                null,
                                MapX.toMap(new Pair<>("cause", failure.getCause()))
                        );
                        handleFailure(failure);
                        mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
                        mViewAPI.onRefreshSmsCodeCoolTime(true, -1);
                    });
        }
    }

    /**
     * Checks run in a fixed order: ID number, then SMS code, then kaptcha id for UPDATE only. Each
     * early return shows a toast without having started the loading state.
     */
    @Override
    public void onHttpInstallCert() {
        if (TextUtils.isEmpty(mIdentificationNumber)) {
            AndroidX.showToast(getContext(), R.string.wbx_sdk_hint_input_id_card);
            mViewAPI.onStartIdNumberEditBorderErrorTipEffect();
            return;
        }
        if (TextUtils.isEmpty(mSmsCaptchaCode)) {
            AndroidX.showToast(getContext(), R.string.wbx_sdk_hint_input_msg_code);
            mViewAPI.onStartSmsCaptchaEditBorderErrorTipEffect();
            return;
        }
        // Only UPDATE needs a kaptcha id from either source. The toast resource depends on whether
        // the cooldown is still running; INSTALL and identity auth go on even if both ids are
        // empty.
        if (CertStatus.UPDATE == wbxBundle.getEvoke().getCertStatus() && TextUtils.isEmpty(mKaptchaId) && TextUtils.isEmpty(wbxBundle.getEvoke().getKaptchaId())) {
            AndroidX.showToast(getContext(), mSmsAuthCodeCoolTimePresenterApi.isCooling() ? R.string.wbx_sdk_request_sms_verify_code : R.string.wbx_sdk_need_sms_verify_code);
            return;
        }
        // Example: mKaptchaId empty and evoke id "k1" gives "k1"; mKaptchaId "k2" gives "k2"
        // whatever the evoke holds.
        String kaptchaId = !TextUtils.isEmpty(mKaptchaId) ? mKaptchaId : wbxBundle.getEvoke().getKaptchaId();
        handlerLoading(true);
        if (CertStatus.INSTALL == wbxBundle.getEvoke().getCertStatus() || CertStatus.UPDATE == wbxBundle.getEvoke().getCertStatus()) {//安装证书
            UserBehaviorTrackService.point(
                    wbxBundle.getEvokeCode().name(),
                    "准备发起证书安装请求"
            );
            // The request carries device name and OS version from key storage plus the ID number,
            // SMS code and chosen kaptcha id.
            getWePayApi().generateCert(new GenerateCertBO(false, CommonUtils.getKeyStorage().getDeviceName(), mIdentificationNumber, mSmsCaptchaCode, kaptchaId, CommonUtils.getKeyStorage().getOSVersion()), generateCertResultBean -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "证书安装请求成功",
                                MapX.toMap(new Pair<>("status", generateCertResultBean.getStatus())),
                                null,
                                MapX.toMap(new Pair<>("cause", generateCertResultBean.getCause()))
                        );
                        // The save runs as a FutureTask so its result, an Either of Failure or
                        // Void, can be collected by a different thread with a timeout.
                        FutureTask savePfxTask = new FutureTask(() -> CommonUtils.getKeyStorage().savePfx(generateCertResultBean.getPfx()));
                        WbxContext.getInstance().getEhkTaskHandler().post(savePfxTask);
                        // The wait is posted to a separate loader handler; if it ran on the thread
                        // doing the save, get would block that save until the timeout expired.
                        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                            try {
                                // 等待证书文件保存，最多 10 秒
                                Either savePfxTaskResult = (Either) savePfxTask.get(10L, TimeUnit.SECONDS);
                                savePfxTaskResult
                                        .either((Consumer<Failure>) failure -> {
                                            UserBehaviorTrackService.point(
                                                    wbxBundle.getEvokeCode().name(),
                                                    "证书安装失败",
                                                    null,
                                                    null,
                                                    MapX.toMap(new Pair<>("cause", TextUtils.isEmpty(failure.getCause()) ? "未知安装错误" : failure.getCause()))
                                            );
                                            handleFailure(failure);
                                        }, (Consumer<Void>) ignore -> {
                                            UserBehaviorTrackService.point(
                                                    wbxBundle.getEvokeCode().name(),
                                                    "证书安装成功"
                                            );
                                            AndroidX.runOnUiThread(new Handler(Looper.getMainLooper()), () -> {
                                                mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
                                                AndroidX.hideSoftInputFromWindow(getContext());
                                                CommonUtils.getKeyStorage().setEnableCert(true);
                                                mViewAPI.onInstallCertSuccessfulDialog();
                                            });
                                        });
                            } catch (Exception e) {
                                // Timeout, interruption, execution errors and a non-Either result
                                // all end here and are reported with the same timeout cause.
                                // cancel(true) interrupts a save that is still running.
                                PLogUtil.e("", e);
                                savePfxTask.cancel(true);
                                UserBehaviorTrackService.point(
                                        wbxBundle.getEvokeCode().name(),
                                        "证书安装失败",
                                        null,
                                        null,
                                        MapX.toMap(new Pair<>("cause", "文件读取超时"))
                                );
                                handleFailure(new Failure.UnknownError("文件读取超时"));
                            }

                        });
                    },
                    failure -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "证书安装请求失败",
                                null,
                                null,
                                MapX.toMap(new Pair<>("cause", failure.getCause()))
                        );
                        handleFailure(failure);
                    });
        } else {//身份认证
            UserBehaviorTrackService.point(
                    wbxBundle.getEvokeCode().name(),
                    "准备发起身份认证请求"
            );
            // Identity path: same ID number, code and kaptcha id, but no device data and no
            // certificate to save.
            getWePayApi().authUser(new AuthenticationModelBO(mIdentificationNumber, mSmsCaptchaCode, kaptchaId), authUserBean -> {
                        // Both status fields must be SUCCESS. A response with only one of them set
                        // to SUCCESS takes the business-failure branch.
                        if (MerchantStatus.SUCCESS == authUserBean.getAuthStatus() && MerchantStatus.SUCCESS == authUserBean.getStatus()) {
                            UserBehaviorTrackService.point(
                                    wbxBundle.getEvokeCode().name(),
                                    "身份认证请求成功"
                            );
                            mSmsAuthCodeCoolTimePresenterApi.disposeTimer();
                            AndroidX.hideSoftInputFromWindow(getContext());
                            // Moves the controller to its next business step before finishing; the
                            // cast assumes getContext() returns the hosting Activity.
                            wbxController.nextBusiness();
                            ((Activity) getContext()).finish();
                        } else {
                            UserBehaviorTrackService.point(
                                    wbxBundle.getEvokeCode().name(),
                                    "身份认证请求失败",
                                    MapX.toMap(
                                            new Pair<>("status", authUserBean.getStatus()),
                                            new Pair<>("authStatus", authUserBean.getAuthStatus())),
                                    null,
                                    MapX.toMap(new Pair<>("cause", authUserBean.getCause()))
                            );
                            // A business rejection is not a Failure, so instead of handleFailure
                            // the loading state is cleared here and the server's cause is shown in
                            // an alert.
                            handlerLoading(false);
                            postShowAlertDialog(authUserBean.getCause(), "", getContext().getString(R.string.wbx_sdk_sure));
                        }
                    },
                    failure -> {
                        UserBehaviorTrackService.point(
                                wbxBundle.getEvokeCode().name(),
                                "身份认证请求失败",
                                null,
                                null,
                                MapX.toMap(new Pair<>("cause", failure.getCause()))
                        );
                        handleFailure(failure);
                    });
        }
    }

    @Override
    public void setIdentificationNumber(Editable editable) {
        // Converts to a string, then removes plain spaces only. Example: "1101 0119 9001" becomes
        // "110101199001"; tabs and other whitespace stay.
        mIdentificationNumber = ObjectX.<Editable, String, String>safeConvert(editable, Object::toString, input -> input.replaceAll("[ ]", ""));
    }

    @Override
    public void setSmsCaptchaCode(Editable editable) {
        mSmsCaptchaCode = ObjectX.safeRun(editable, Editable::toString, null);
    }

    @Override
    public void startSmsCodeCoolTimer() {
        // Each tick maps the remaining seconds to (finished, seconds). Example: 60 gives (false,
        // 60) and 0 gives (true, 0).
        mSmsAuthCodeCoolTimePresenterApi.startSmsCodeCoolTimer(
                secondsIn ->
                        mViewAPI.onRefreshSmsCodeCoolTime(
                                secondsIn <= 0,
                                secondsIn));
    }
    
}
