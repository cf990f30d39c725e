/*
 * Holds the concrete register services. Six payment variants inherit the card-fetch flow
 * unchanged. A web-pay service sends the evoke token as a URL to WePayApi's check. On a SUCCESS
 * status it opens the web pay page; otherwise it reports FAIL through onCallback and disposes the
 * controller.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.MapX;

import java.util.Map;

import org.json.JSONException;

/**
 * Never instantiated; the private constructor keeps it a holder for the nested service classes.
 */
final class RegisterPaymentServices {

    private RegisterPaymentServices() {

    }

    /**
     * Adds nothing, but its distinct class matters: the base looks up associated activities
     * through EvokeCode.toEvokeCodeByService(getClass()).
     */
    public static final class RegisterAppPayBizService extends RegisterBasePaymentService {
    }

    public static final class RegisterRedPacketBizService extends RegisterBasePaymentService {

    }

    public static final class RegisterOnlineEPayBizService extends RegisterBasePaymentService {

    }

    public static final class RegisterTransferBizService extends RegisterBasePaymentService {

    }

    public static final class RegisterWithholdingBizService extends RegisterBasePaymentService {

    }

    public static final class RegisterRechargeBizService extends RegisterBasePaymentService {

    }

    public static final class RegisterWebPayBizService extends RegisterBaseService {

        @Override
        public void handleBusiness() {
            EvokeBO evokeBO = businessNode.getEvoke();
            // For web pay, the token is treated as the URL to check.
            String url = evokeBO.getToken();

            Map<String, Object> map = MapX.toMap(
                    new Pair<>("url", url),
                    new Pair<>("isEncryption", true)
            );

            // The loading tip is hidden again in both the response and the failure callbacks.
            LoadingTip.getInstance().show();
            mWePayApiLazy.getValue().urlCheck(map, jsonObject -> {
                LoadingTip.getInstance().hide();
                // The defaults are the original URL, an empty message and FAIL, so missing fields
                // leave the request counted as failed.
                String _url = url;
                String _errorMessage = "";
                String _status = "FAIL";
                try {
                    if (!jsonObject.isNull("url")) {
                        _url = jsonObject.getString("url");
                    }
                    if (!jsonObject.isNull("status")) {
                        _status = jsonObject.getString("status");
                    }
                    if (!jsonObject.isNull("cause")) {
                        _errorMessage = jsonObject.getString("cause");
                    }
                    // errorMessage is read only when cause is absent or empty. For example, cause
                    // "" with errorMessage "timeout" gives "timeout".
                    if (TextUtils.isEmpty(_errorMessage)) {
                        if (!jsonObject.isNull("errorMessage")) {
                            _errorMessage = jsonObject.getString("errorMessage");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any case of "success" passes, and the resolved URL goes to the page as the
                // WEB_PAY_URL extra.
                if ("SUCCESS".equalsIgnoreCase(_status)) {
                    Intent intent = new Intent();
                    intent.putExtra("WEB_PAY_URL", _url);
                    Navigation.goWebPayPage(getTopActivity(), getEvokeCode(), businessNode, null, intent);
                } else {
                    // An empty message falls back to the network-retry string resource, and the
                    // controller is disposed after the callback.
                    onCallback(Status.FAIL, TextUtils.isEmpty(_errorMessage) ? getApplicationContext().getString(R.string.wbx_sdk_failed_network_need_again_order) : _errorMessage);
                    controller.dispose();
                }
            }, failure -> {
                LoadingTip.getInstance().hide();
                // A request failure always reports that same string resource.
                onCallback(Status.FAIL, getApplicationContext().getString(R.string.wbx_sdk_failed_network_need_again_order));
                controller.dispose();
            });
        }
    }

}
