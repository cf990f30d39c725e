/*
 * Groups the access-page services. Most extend RegisterBaseBizService and supply only a tracking
 * label and a startActivity that opens one page through Navigation, passing the top activity, the
 * original evoke code and the business node. The setup-pay-password service differs: when the
 * evoke carries no usable password-check type, it first queries agreement status. It stores the
 * result in a copied evoke on both the node and the controller branch, and only then continues to
 * the page. Errors in that query end the flow with a FAIL callback and controller disposal.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.MapX;

/**
 * Non-instantiable holder; only the nested service classes are used.
 */
final class RegisterAccessServices {

    private RegisterAccessServices() {
    }

    /**
     * 账户
     */
    public static final class RegisterAccessCardListBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起卡列表页面";
        }

        @Override
        public void startActivity() {
            // Like each page service here, this passes the business node, so the opened page
            // receives the current evoke.
            Navigation.goOwnerBankCardListPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    /**
     * 唤起收银台支付结果页面
     */
    public static final class RegisterAccessEvokeResultService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起收银台支付结果页面";
        }

        @Override
        public void startActivity() {
            Navigation.goWbxResultPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }


    /**
     * 用户
     */
    public static class RegisterAccessSafetyBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起安全设置页面";
        }

        @Override
        public void startActivity() {
            Navigation.goSecuritySettingsPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static class RegisterAccessOwnPaycodeBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起我的付款码";
        }

        @Override
        public void startActivity() {
            Navigation.goOwnPaycodePage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterAddBankCardBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起添加银行卡页面";
        }

        @Override
        public void startActivity() {
            Navigation.goAddBankCardPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterFindPayPasswordBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起找回支付密码页面";
        }

        @Override
        public void startActivity() {
            Navigation.goRetrievePayPwdPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterSetupPayPasswordBizService extends RegisterBaseBizService {
        @Override
        public void handleBusiness() {
            // The check-password type comes from the evoke and may be null when the caller did not
            // pass one.
            CheckPasswordType checkPasswordType = businessNode.getEvoke().getCheckPwdType();
            // Both null and UNKNOWN count as missing and take the agreement query; any other value
            // goes straight to the page with no network round trip.
            if (null != checkPasswordType && checkPasswordType != CheckPasswordType.UNKNOWN) {
                //判断是否设置密码，已经得到结果，走下游流程（复用密码型）
                super.handleBusiness();
            } else {
                //非密码型或不传checkPwdType值
                LoadingTip.getInstance().show();
                // The query runs with encryption disabled, and the loading tip shown just before
                // it is hidden first in both callbacks.
                mWePayApiLazy.getValue().agreementQuery(EncryptionBO.disable(), resultBean -> {
                    LoadingTip.getInstance().hide();
                    if (resultBean.getStatus() == MerchantStatus.SUCCESS) {
                        // Evoke objects are copied, not changed: a new plus object carrying the
                        // agreement result is wrapped in a new evoke.
                        EvokeBO oldEvoke = businessNode.getEvoke();
                        EvokePlusBO newPlus = oldEvoke.getPlusBO().copy(MapX.toMap(new Pair<>(EvokePlusBO.Fields.agreementResultBean, resultBean)));
                        EvokeBO newEvoke = oldEvoke.copy(MapX.toMap(new Pair<>(EvokeBO.Fields.plusBO, newPlus)));
                        // The node must hold the new evoke before super.handleBusiness, because
                        // startActivity passes the node to the page; the controller branch is
                        // updated too, so later steps read the same evoke.
                        businessNode.setEvoke(newEvoke);
                        controller.updateBranchEvoke(getEvokeCode(), newEvoke);
                        super.handleBusiness();
                    } else {
                        // A non-success response reports its own cause, or a localized fallback
                        // when the cause is empty, then disposes the controller to end the flow.
                        onCallback(Status.FAIL, !TextUtils.isEmpty(resultBean.getCause())
                                        ? resultBean.getCause()
                                        : getApplicationContext().getString(R.string.wbx_sdk_network_error_agreement));
                        controller.dispose();
                    }
                }, failure -> {
                    LoadingTip.getInstance().hide();
                    // A network failure uses a separate message but ends the flow the same way.
                    onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_error_agreement_check_network));
                    controller.dispose();
                });
            }
        }

        @Override
        public String getEventLabel() {
            return "唤起首次设置支付密码页面";
        }

        @Override
        public void startActivity() {
            Navigation.goSetupPwdPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterUserInfoBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起用户信息页面";
        }

        @Override
        public void startActivity() {
            Navigation.goUserInfoPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterVerifyCertBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起校验数字证书校验页面";
        }

        @Override
        public void startActivity() {
            // Opens the same install-certificate page as RegisterInstallCertBizService; only the
            // tracked label differs.
            Navigation.goInstallCertPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

    public static final class RegisterInstallCertBizService extends RegisterBaseBizService {
        @Override
        public String getEventLabel() {
            return "唤起安装数字证书校验页面";
        }

        @Override
        public void startActivity() {
            Navigation.goInstallCertPage(getTopActivity(), getOriginEvokeCode(), businessNode);
        }
    }

}
