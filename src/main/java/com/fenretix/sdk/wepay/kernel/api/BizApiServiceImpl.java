/*
 * Implements the SDK's business-facing API as a thin front over global config, key storage and the
 * hidden evoke service. Each call does one of three things: it stores a setting in
 * WbxSdkConstants.GlobalConfig, it delegates to the key storage from CommonUtils, or it forwards
 * an evoke request to ServiceManager's hidden API after converting the AuthType to an EvokeCode.
 * Two settings, the default password check type and the random keyboard flag, live in per-instance
 * Delegates fields built with change checks. It also merges a fixed set of SDK activities with
 * app-configured ones to report screens that skip screen adaptation.
 */
package com.fenretix.sdk.wepay.kernel.api;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fenretix.permissions.PermissionRequestActivity;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.features.WbxResultActivity;
import com.fenretix.sdk.wepay.features.WbxWebActivity;
import com.fenretix.sdk.wepay.features.agreement.AgreementActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPersonPortraitActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPhoneNumberActivity;
import com.fenretix.sdk.wepay.features.auth.AuthenticationActivity;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.bank.OwnerBankCardListActivity;
import com.fenretix.sdk.wepay.features.cert.CertDisableBottomDialogActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraDelegateActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadResultActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrSelectPhotoSourceActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.features.password.RetrievePayPwdActivity;
import com.fenretix.sdk.wepay.features.password.SetupPwdActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeBottomDialogActivity;
import com.fenretix.sdk.wepay.features.paycode.PayBarcodeLandActivity;
import com.fenretix.sdk.wepay.features.paycode.PayCardListDialogActivity;
import com.fenretix.sdk.wepay.features.paycode.PayQrcodeActivity;
import com.fenretix.sdk.wepay.features.payment.CheckoutCounterActivity;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessActivity;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessDialog;
import com.fenretix.sdk.wepay.features.settings.FacePayEnableProxyActivity;
import com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity;
import com.fenretix.sdk.wepay.features.user.UserInfoActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.PayAuthType;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.utils.property.Delegates;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class BizApiServiceImpl implements BizApiService {
    /**
     * Starts as PAY_PASSWORD; the check given here passes only for a value that differs from the
     * old one and is not UNKNOWN, so (PAY_PASSWORD, UNKNOWN) yields false.
     */
    private final Delegates<PayAuthType> mValidatePasswordTypeDelegated =
            new Delegates<>(PayAuthType.PAY_PASSWORD, (oldValue, newValue) -> oldValue != newValue && newValue != PayAuthType.UNKNOWN);

    /**
     * Random keyboard flag, false at start; its check passes only when the new value differs from
     * the old, so (false, false) yields false.
     */
    private final Delegates<Boolean> useRandomKeyboard = new Delegates<>(false, (oldValue, newValue) -> oldValue != newValue);

    /**
     * Fixed SDK screens exempt from screen adaptation, held in a HashSet so that merging with the
     * app's list drops duplicates.
     */
    private final Set<Class<? extends Activity>> notRequiredScreenAdaptListClassNameForSDK =
            new HashSet<>(Arrays.asList(
                    OwnerBankCardListActivity.class,

                    InstallCertActivity.class,
                    CertDisableBottomDialogActivity.class,

                    AuthenticationActivity.class,
                    SecuritySettingsActivity.class,
                    SetupPwdActivity.class,
                    RetrievePayPwdActivity.class,
                    CheckPwdActivity.class,
                    AddBankCardActivity.class,
                    AuthPhoneNumberActivity.class,
                    WbxResultActivity.class,
                    AuthPersonPortraitActivity.class,
                    WbxSilentLivenessActivity.class,
                    WbxSilentLivenessDialog.class,
                    FacePayEnableProxyActivity.class,
                    WbxWebActivity.class,
                    OcrIdCardUploadActivity.class,
                    OcrIdCardUploadResultActivity.class,
                    UserInfoActivity.class,
                    OcrCameraActivity.class,
                    CheckoutCounterActivity.class,
                    PermissionRequestActivity.class,
                    OcrSelectPhotoSourceActivity.class,

                    OwnPaycodeActivity.class,
                    PayBarcodeLandActivity.class,
                    PayQrcodeActivity.class,
                    PayCardListDialogActivity.class,
                    OwnPaycodeBottomDialogActivity.class,

                    AgreementActivity.class,
                    OcrCameraDelegateActivity.class)
            );

    public BizApiServiceImpl() {}

    /**
     * 获取SDK版本
     */
    @NonNull
    @Override
    public String getSdkVersion() {
        // Returned as a constant, not read from build metadata.
        return "1.5.4";
    }

    /**
     * 是否开启调试模式
     *
     * @param debugMode true开启,false关闭
     */
    @Override
    public void setDebug(boolean debugMode) {
        // Stored in the global config holder, not in this instance, so it applies wherever
        // WbxSdkConstants.GlobalConfig is read.
        WbxSdkConstants.GlobalConfig.setDebug(debugMode);
    }

    /**
     * Only hands the flag to the Delegates field; nothing in this class applies it to a keyboard,
     * and readers go through isRandomKeyboard.
     */
    @Override
    public void setRandomKeyboard(boolean b) {
        useRandomKeyboard.setValue(b);
    }

    @Override
    public Boolean isRandomKeyboard() {
        // Returns the boxed value held by the delegate, which is false until a differing value is
        // accepted.
        return useRandomKeyboard.getValue();
    }

    /**
     * 设置是否禁止启用SDK敏感权限
     *
     * @param isDisable true禁用敏感权限申请,false启用
     */
    @Override
    public void setDisableSensitivePermissions(boolean isDisable) {
        // Like setDebug, this setting is kept in the global config holder rather than on this
        // service.
        WbxSdkConstants.GlobalConfig.setDisableSensitivePermissions(isDisable);
    }

    /**
     * 清理SDK缓存
     */
    @Override
    public void clearWalletCache() {
        // Delegates entirely to the key storage returned by CommonUtils, since this class keeps no
        // cache of its own.
        CommonUtils.getKeyStorage().clearCache();
    }

    /**
     * 删除该钱包对应证书
     *
     * @param walletPairBO 钱包对象
     */
    @NonNull
    @Override
    public Map<String, Object> deleteCer(@NonNull WalletPairBO walletPairBO) {
        // Passes the wallet pair through to key storage and returns its result map as given.
        return CommonUtils.getKeyStorage().deleteCer(walletPairBO);
    }

    /**
     * @param walletPubKeyBase64 公钥
     * @param bizInfo            业务数据
     * @param authType           认证方式
     * @param cerUserId          为空时自动生成
     */
    @Override
    public void evoke(@NonNull String walletDomain, @NonNull String walletPubKeyBase64, @NonNull String bizInfo,
                      @NonNull AuthType authType, @NonNull String cerUserId) {
        // Converts the AuthType to an EvokeCode and forwards the call to the hidden API. Its
        // observable builds an EvokeBO and notifies BusinessObserver, and it replaces an empty
        // cerUserId with CommonUtils.generateUniqueId.
        ServiceManager.getHideApi().evoke(walletDomain, walletPubKeyBase64, bizInfo, EvokeCode.toEvokeCode(authType), cerUserId);
    }

    /**
     * 获取默认密码校验方式
     *
     * @return PayAuthType
     */
    @Override
    public PayAuthType getDefaultValidatePasswordType() {
        // Returns PAY_PASSWORD until a different, non-UNKNOWN type has been accepted.
        return mValidatePasswordTypeDelegated.getValue();
    }

    /**
     * 设置默认密码校验方式
     *
     * @param authType 验证类型 PayAuthType
     */
    @Override
    public void setDefaultValidatePasswordType(PayAuthType authType) {
        // The check given at the field decides whether authType replaces the current value; it
        // rejects UNKNOWN and a repeat of the current type.
        mValidatePasswordTypeDelegated.setValue(authType);
    }

    /**
     * 返回SDK执行过程中不需要做屏幕适配的界面列表
     *
     * @return SDK内部及App配置的无需屏幕适配的界面列表
     */
    @NonNull
    @Override
    public Collection<Class<? extends Activity>> notRequiredScreenAdaptList() {
        // Builds a fresh set on each call, so callers can change the returned collection without
        // touching the SDK's fixed set, and an activity in both lists appears once.
        final Set<Class<? extends Activity>> result = new HashSet<>();
        result.addAll(notRequiredScreenAdaptListClassNameForSDK);                   // 在 SDK内部 无需屏幕适配的界面
        result.addAll(WbxSdkConstants.GlobalConfig.getNotRequiredScreenAdaptList());  // App 端无需屏幕适配的界面
        return result;
    }
}
