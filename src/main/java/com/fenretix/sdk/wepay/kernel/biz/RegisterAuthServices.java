/*
 * Holds the services for identity and agreement steps of an evoke flow. Token validation re-issues
 * the original evoke through the hidden API and disposes the controller. Face verification calls
 * sensetimeLimit for the current wallet id and opens the portrait page only on a SUCCESS status.
 * Agreement confirmation queries agreement state and stores it in the branch evoke. It then either
 * opens a page for each unconfirmed agreement or advances the controller. The ID-card and
 * authentication services only open their pages with tracking.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.content.Intent;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.SingleWalletIdBO;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;

import java.util.List;

final class RegisterAuthServices {

    private RegisterAuthServices() {
    }

    public static final class RegisterValidateTokenBizService extends RegisterBaseService {
        @Override
        public void handleBusiness() {
            // Replays the original evoke code and payload through the hidden API, then disposes
            // this controller; no page is opened here.
            ServiceManager.getHideApi().evoke(controller.getOriginEvokeCode(), controller.getOriginEvoke());
            controller.dispose();
        }
    }

    public static final class RegisterAuthIdCardPicBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起上传身份证页面";
        }

        @Override
        public void startActivity() {
            Navigation.goOcrIdCardUploadPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterAuthPersonBizService extends RegisterBaseService {
        @Override
        public void handleBusiness() {
            // Base handling runs first, then the loading tip is shown for the request.
            super.handleBusiness();
            LoadingTip.getInstance().show();

            WalletPairBO walletPairBO = businessNode.getEvoke().getWallet();
            mWePayApiLazy.getValue().sensetimeLimit(new SingleWalletIdBO(walletPairBO.getWalletId()), jsonObject -> {
                LoadingTip.getInstance().hide();
                try {
                    // JSONObject.isNull is true for a missing key as well as for a JSON null, so
                    // an absent status becomes the empty string and takes the failure branch; the
                    // match ignores case.
                    final String status = !jsonObject.isNull("status") ? jsonObject.getString("status") : "";
                    if ("SUCCESS".equalsIgnoreCase(status)) {
                        Navigation.goAuthPersonPortraitPage(getTopActivity(), getOriginEvokeCode(), businessNode);
                    } else {
                        // The cause can be empty, in which case FAIL is reported with an empty
                        // message.
                        final String cause = !jsonObject.isNull("cause") ? jsonObject.getString("cause") : "";
                        onCallback(Status.FAIL, cause);
                    }
                } catch (Exception e) {
                    // Any JSON read error reports the localized data-error message instead.
                    onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_txt_sensetime_data_error));
                }
            }, (failure) -> {
                LoadingTip.getInstance().hide();
                onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_txt_sensetime_network_error));
            });
        }
    }

    public static final class RegisterAuthUserBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起身份验证页面";
        }

        @Override
        public void startActivity() {
            Navigation.goAuthenticationPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }


    public static final class RegisterAgreementConfirmBizService extends RegisterBaseService {
        @Override
        public void handleBusiness() {
            // Non-auth items return without calling nextBusiness or any callback.
            if(!businessNode.isAuthItem()) return;
            LoadingTip.getInstance().show();
            mWePayApiLazy.getValue().agreementQuery(EncryptionBO.disable(), resultBean -> {
                LoadingTip.getInstance().hide();
                if (resultBean.getStatus() == MerchantStatus.SUCCESS) {
                    EvokeBO oldEvoke = businessNode.getEvoke();
                    EvokePlusBO newPlus = oldEvoke.getPlusBO().copy(MapX.toMap(new Pair<>(EvokePlusBO.Fields.agreementResultBean, resultBean)));
                    EvokeBO newEvoke = oldEvoke.copy(MapX.toMap(new Pair<>(EvokeBO.Fields.plusBO, newPlus)));
                    // Only the controller branch receives the new evoke here; businessNode keeps
                    // its earlier one.
                    controller.updateBranchEvoke(getEvokeCode(), newEvoke);
                    if (!resultBean.isAllConfirmed()) {
                        // Unconfirmed agreements are launched in reverse list order: for
                        // unconfirmed A, B and C, the pages start as C, then B, then A.
                        List<AgreementBean> list = ListX.reversed(ListX.filter(resultBean.getAgreementList(),
                                $new -> !$new.isConfirm()));
                        for (AgreementBean bean : list) {
                            Navigation.goAgreementPage(getTopActivity(), getOriginEvokeCode(), businessNode, null, new Intent().putExtra("KEY_BEAN", bean));
                        }
                        // The flow does not advance here while any agreement is unconfirmed.
                        return;
                    }
                }
                // Reached when everything is confirmed and also when the status is not SUCCESS, so
                // a non-success response advances without storing the result.
                controller.nextBusiness();
            }, failure -> {
                LoadingTip.getInstance().hide();
                //网络异常等
                UserBehaviorTrackService.point(getEvokeCode().name(), "唤起协议页面", null, null,
                        MapX.toMap(new Pair<>("cause", failure.getCause())));
                // The failure cause is tracked before FAIL is reported; the controller is not
                // disposed on this path.
                onCallback(Status.FAIL, "用户相关协议暂时无法使用");
            });
        }
    }



}
