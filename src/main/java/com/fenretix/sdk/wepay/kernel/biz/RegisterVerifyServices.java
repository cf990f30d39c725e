/*
 * Steps of the register flow, each a nested service class that either opens a page directly or
 * calls the payment API first. The automatic certificate step sends the evoke token with device
 * details, saves the returned pfx in a FutureTask on one handler and waits for it on another, then
 * advances the controller or reports failure. The silent check asks for a limit on the evoke's
 * wallet and opens the checkout page only on a SUCCESS status. The other steps just give an event
 * label and open their page with the origin evoke code and business node.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.GenerateCertResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AutoGenerateCertBySecretKeyBO;
import com.fenretix.sdk.wepay.domain.bo.SingleWalletIdBO;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.function.Function;
import com.fenretix.utils.result.Either;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Holds the nested step services only; the private constructor stops it from being instantiated.
 */
final class RegisterVerifyServices {
    private RegisterVerifyServices() {
    }


    /**
     * 自动检查证书
     */
    public static final class RegisterAutoCheckCerBizService extends RegisterBaseService {
        @Override
        public void handleBusiness() {
            super.handleBusiness();

            LoadingTip.getInstance().show();

            // The request carries the evoke token plus device name and OS version from key
            // storage; the first lambda gets the result bean, the second the request failure.
            mWePayApiLazy.getValue().generateCertBySecretKey(
                    new AutoGenerateCertBySecretKeyBO(businessNode.getEvoke().getToken(),
                            CommonUtils.getKeyStorage().getDeviceName(),
                            CommonUtils.getKeyStorage().getOSVersion()), bean -> {
                        // Only SUCCESS continues; any other status hides the tip and fails with a
                        // fixed message, with no tracking point.
                        if (bean.getStatus() == MerchantStatus.SUCCESS) {
                            if (!bean.isNeedUploadIdCard()) {
                                // The skip is set before the pfx is stored, so it stays set even
                                // when storing later fails.
                                controller.setSkipNode(EvokeCode.AUTH_IDCARD_PIC);
                            }
                            // Wrapping savePfx in a FutureTask lets the loader handler block on
                            // get() for its Either result.
                            final FutureTask<Either<Failure, Void>> task = new FutureTask<>(() -> getWbxContext().getKeyStorage().savePfx(bean.getPfx()));
                            getWbxContext().getEhkTaskHandler().post(task);
                            // task.get() holds this handler's thread until the task handler has
                            // run the save, so the outcome is read only after storing ends.
                            getWbxContext().getEhkTaskLoaderHandler().post(() -> {
                                try {
                                    // The left side is a storage failure: an empty cause is
                                    // replaced by a fixed text, then tracked, logged and reported;
                                    // the right side marks the cert enabled and moves on.
                                    task.get().either(failure -> {
                                        final String cause = TextUtils.isEmpty(failure.getCause()) ? "存储密钥发生未知错误" : failure.getCause();
                                        UserBehaviorTrackService.point(getEvokeCode().name(), "自动下载证书存储失败", null, null,
                                                MapX.toMap(new Pair<>("cause", cause)));
                                        PLogUtil.e(cause);
                                        onCallback(Status.FAIL, cause);
                                        return null;
                                    }, v -> {
                                        UserBehaviorTrackService.point(getEvokeCode().name(), "自动下载证书存储成功");
                                        // Set only after a successful save, and before
                                        // nextBusiness, so the flag is already on when the
                                        // controller advances.
                                        CommonUtils.getKeyStorage().setEnableCert(true);
                                        controller.nextBusiness();
                                        return null;
                                    });
                                } catch (Exception e) {
                                    // Reached when get() is interrupted, the save threw, or a
                                    // branch above threw; the task is cancelled and the flow fails
                                    // with a fixed message.
                                    task.cancel(true);
                                    onCallback(Status.FAIL, "异步存储数字证书失败");
                                    PLogUtil.e("异步存储数字证书失败", e);
                                } finally {
                                    LoadingTip.getInstance().hide();
                                }
                            });
                        } else {
                            LoadingTip.getInstance().hide();
                            onCallback(Status.FAIL, "自动下载证书失败");
                        }
                    }, failure -> {
                        // On request failure the raw cause goes to tracking, but the caller only
                        // gets a fixed message.
                        LoadingTip.getInstance().hide();
                        UserBehaviorTrackService.point(getEvokeCode().name(), "自动下载证书失败", null, null,
                                MapX.toMap(new Pair<>("cause", failure.getCause())));
                        onCallback(Status.FAIL, "自动下载证书失败");
                    });
        }
    }

    /**
     * 手动检查证书
     */
    public static final class RegisterManualCheckCerBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起手动下载证书页面";
        }

        @Override
        public void startActivity() {
            // Opens the certificate install page with no API call, passing the origin evoke code
            // and node.
            Navigation.goInstallCertPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    /**
     * 验证钱包
     */
    public static final class RegisterSilenceRescindBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "沉默验证";
        }

        @Override
        public void startActivity() {
            LoadingTip.getInstance().show();
            final WalletPairBO wallet = businessNode.getEvoke().getWallet();
            mWePayApiLazy.getValue().sensetimeLimit(new SingleWalletIdBO(wallet.getWalletId()), object -> {
                // The tip is hidden before parsing, so it is gone on every path of this callback.
                LoadingTip.getInstance().hide();
                try {
                    // A missing or JSON-null status becomes "", which fails the SUCCESS test
                    // below; the match ignores case, so "success" passes too.
                    final String status = !object.isNull("status") ? object.getString("status") : "";
                    if ("SUCCESS".equalsIgnoreCase(status)) {
                        Navigation.goCheckoutCounterPage(getTopActivity(), getOriginEvokeCode(), businessNode);
                    } else {
                        final String cause = !object.isNull("cause") ? object.getString("cause") : "";
                        onCallback(Status.FAIL, cause);
                    }
                } catch (Exception e) {
                    // Any exception while reading the JSON or opening the page ends in the
                    // data-error string.
                    onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_txt_sensetime_data_error));
                }
            }, throwable -> {
                LoadingTip.getInstance().hide();
                onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_txt_sensetime_network_error));
            });
        }
    }


    /**
     * 密码验证
     */
    public static final class RegisterValidatePasswordBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起验证密码页面";
        }

        @Override
        public void startActivity() {
            Navigation.goCheckoutCounterPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }


    /**
     * 手机验证码
     */
    public static final class RegisterCheckSMSBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起短信验证页面";
        }

        @Override
        public void startActivity() {
            Navigation.goCheckSMSPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    /**
     * 密码验证(确认密码)
     */
    public static final class RegisterCheckPasswordBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起确认密码页面";
        }

        @Override
        public void startActivity() {
            Navigation.goCheckPwdPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }
}
