/*
 * Lists each business flow the payment module can start and ties it to a string key, a service
 * class, a display label and the activities that host the flow. Lookups go the other way, from a
 * server string, an AuthType, a hosting activity or a service class back to the constant, and each
 * falls back to NONE when nothing matches. The key is the bridge to the public AuthType enum in
 * both directions. A constant travels as a Parcelable that carries only its ordinal.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.features.WbxResultActivity;
import com.fenretix.sdk.wepay.features.agreement.AgreementActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPersonPortraitActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPhoneNumberActivity;
import com.fenretix.sdk.wepay.features.auth.AuthenticationActivity;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.bank.OwnerBankCardListActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadResultActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.features.password.RetrievePayPwdActivity;
import com.fenretix.sdk.wepay.features.password.SetupPwdActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeActivity;
import com.fenretix.sdk.wepay.features.payment.CheckoutCounterActivity;
import com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity;
import com.fenretix.sdk.wepay.features.user.UserInfoActivity;
import com.fenretix.sdk.wepay.features.webpay.WebPayActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.util.Arrays;

public enum EvokeCode implements Parcelable {
    /**
     * NONE is the fallback for every failed lookup. It has a null service class and no activities,
     * so toEvokeCodeByService(null) returns it because null == null.
     */
    NONE(StringX.empty(), null, "未知业务"),
    /**
     * The key and the name differ here too, in word order. toEvokeCode("VALIDATE_TOKEN") finds
     * this constant only through the key fallback, and toAuthType looks up
     * AuthType.VALIDATE_TOKEN.
     */
    TOKEN_VALIDATE("VALIDATE_TOKEN", RegisterAuthServices.RegisterValidateTokenBizService.class, "验证Token"),
    /**
     * The six constants from RECHARGE to APP_PAY are the ones isCashCounterBiz accepts.
     * VALIDATE_PASSWORD and SILENCE_RESCIND also use CheckoutCounterActivity but are not counted
     * as cash-counter flows.
     */
    RECHARGE("RECHARGE", RegisterPaymentServices.RegisterRechargeBizService.class, "充值", CheckoutCounterActivity.class),
    TRANSFER("TRANSFER", RegisterPaymentServices.RegisterTransferBizService.class, "转账", CheckoutCounterActivity.class),
    WITHHOLDING("WITHHOLDING", RegisterPaymentServices.RegisterWithholdingBizService.class, "提现", CheckoutCounterActivity.class),
    REDPACKET("REDPACKET", RegisterPaymentServices.RegisterRedPacketBizService.class, "发红包", CheckoutCounterActivity.class),
    ONLINEPAY("ONLINEPAY", RegisterPaymentServices.RegisterOnlineEPayBizService.class, "订单支付", CheckoutCounterActivity.class),
    APP_PAY("APP_PAY", RegisterPaymentServices.RegisterAppPayBizService.class, "服务号支付", CheckoutCounterActivity.class),
    WEB_PAY("WEB_PAY", RegisterPaymentServices.RegisterWebPayBizService.class, "WEB支付", WebPayActivity.class),
    /**
     * VERIFY_CERT, INSTALL_CERT and MANUAL_CHECK_CER share InstallCertActivity, so an activity
     * lookup on it returns VERIFY_CERT because that constant is declared first.
     */
    VERIFY_CERT("VERIFY_CERT", RegisterAccessServices.RegisterVerifyCertBizService.class, "安装数字证书", InstallCertActivity.class),
    INSTALL_CERT("INSTALL_CERT", RegisterAccessServices.RegisterInstallCertBizService.class, "安装数字证书", InstallCertActivity.class),
    /**
     * The key differs from the constant name here. toAuthType and toEvokeCode(AuthType) match on
     * the key; toEvokeCode(String) matches on the constant name, then on the key.
     */
    SETUP_PAY_PASSWORD("FIRSTSET_PASSWORD", RegisterAccessServices.RegisterSetupPayPasswordBizService.class, "设置支付密码", SetupPwdActivity.class),
    ACCESS_SAFETY("ACCESS_SAFETY", RegisterAccessServices.RegisterAccessSafetyBizService.class, "安全设置", SecuritySettingsActivity.class),
    ACCESS_CARDlIST("ACCESS_CARDlIST", RegisterAccessServices.RegisterAccessCardListBizService.class, "绑卡管理", OwnerBankCardListActivity.class),
    ACCESS_OWN_PAYCODE("ACCESS_OWN_PAYCODE", RegisterAccessServices.RegisterAccessOwnPaycodeBizService.class, "我的付款码", OwnPaycodeActivity.class),
    VALIDATE_PASSWORD("VALIDATE_PASSWORD", RegisterVerifyServices.RegisterValidatePasswordBizService.class, "确认密码", CheckoutCounterActivity.class),
    SILENCE_RESCIND("SILENCE_RESCIND", RegisterVerifyServices.RegisterSilenceRescindBizService.class, "沉默解除", CheckoutCounterActivity.class),
    MANUAL_CHECK_CER("MANUAL_CHECK_CER", RegisterVerifyServices.RegisterManualCheckCerBizService.class, "手动下载证书", InstallCertActivity.class),
    AUTO_CHECK_CER("AUTO_CHECK_CER", RegisterVerifyServices.RegisterAutoCheckCerBizService.class, "自动下载证书"),
    AUTH_USER("AUTH_USER", RegisterAuthServices.RegisterAuthUserBizService.class, "身份验证", AuthenticationActivity.class),
    AUTH_PERSON("AUTH_PERSON", RegisterAuthServices.RegisterAuthPersonBizService.class, "活体验证", AuthPersonPortraitActivity.class),
    /**
     * This is the only constant with two activities, so a lookup on either upload screen returns
     * AUTH_IDCARD_PIC.
     */
    AUTH_IDCARD_PIC("AUTH_IDCARD_PIC", RegisterAuthServices.RegisterAuthIdCardPicBizService.class, "上传身份证", OcrIdCardUploadActivity.class, OcrIdCardUploadResultActivity.class),
    CHECK_PASSWORD("CHECK_PASSWORD", RegisterVerifyServices.RegisterCheckPasswordBizService.class, "确认密码", CheckPwdActivity.class),
    ADD_BANK_CARD("ADD_BANK_CARD", RegisterAccessServices.RegisterAddBankCardBizService.class, "添加银行卡", AddBankCardActivity.class),
    CHECK_SMS("CHECK_SMS", RegisterVerifyServices.RegisterCheckSMSBizService.class, "验证手机号", AuthPhoneNumberActivity.class),
    FIND_PAY_PASSWORD("FIND_PAY_PASSWORD", RegisterAccessServices.RegisterFindPayPasswordBizService.class, "找回支付密码", RetrievePayPwdActivity.class),
    ACCESS_EVOKE_RESULT("ACCESS_EVOKE_RESULT", RegisterAccessServices.RegisterAccessEvokeResultService.class, "访问业务结果", WbxResultActivity.class),
    USER_INFO("USER_INFO", RegisterAccessServices.RegisterUserInfoBizService.class, "用户信息", UserInfoActivity.class),
    AGREEMENT_CONFIRM("AGREEMENT_CONFIRM", RegisterAuthServices.RegisterAgreementConfirmBizService.class, "协议确认", AgreementActivity.class),
    ;

    /**
     * The key is the business name matched against incoming strings and AuthType names. It equals
     * the constant name except for NONE, TOKEN_VALIDATE and SETUP_PAY_PASSWORD.
     */
    private final String key;
    private final String label;
    private final Class<? extends RegisterBaseService> serviceClass;
    /**
     * Holds the activities that host this flow. The array may be empty and is scanned by
     * toEvokeCodeByActivity.
     */
    private final Class<? extends Activity>[] classes;

    /**
     * With no activity arguments, as for NONE, TOKEN_VALIDATE and AUTO_CHECK_CER, varargs passes
     * an empty array. classes is therefore never null, and the activity lookup just skips those
     * constants.
     */
    EvokeCode(String key, Class<? extends RegisterBaseService> ser, String cn, Class<? extends Activity>... cls) {
        this.key = key;
        this.serviceClass = ser;
        this.label = cn;
        this.classes = cls;
    }

    /**
     * Matches the AuthType name against the keys, the way toAuthType goes back. A null authType
     * throws at name() before the try. A name with no matching key logs a warning and yields NONE.
     */
    public static EvokeCode toEvokeCode(AuthType authType) {
        String name = authType.name();
        try {
            for (EvokeCode item : values()) {
                // Example: AuthType.FIRSTSET_PASSWORD equals SETUP_PAY_PASSWORD's key and resolves
                // to that constant.
                if (item.key.equals(name)) return item;
            }
            // This throw exists only to reach the shared warning-and-NONE path in the catch.
            throw new IllegalArgumentException(name);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert AuthType.'%s' to %s enum", authType, "EvokeCode"));
            return EvokeCode.NONE;
        }
    }

    /**
     * Matches the constant name, else the key (the server names a business by its key, e.g.
     * FIRSTSET_PASSWORD). Null or unmatched input is caught and yields NONE.
     */
    public static EvokeCode toEvokeCode(String value) {
        try {
            // valueOf is exact and case-sensitive. It throws IllegalArgumentException for an
            // unknown name and NullPointerException for null, and both lead to the key scan below.
            return valueOf(value);
        } catch (Throwable e) {
            // This scan is reached only after the name lookup fails. Example: "VALIDATE_TOKEN"
            // misses valueOf and then matches TOKEN_VALIDATE's key here.
            for (EvokeCode item : values()) {
                if (item.key.equals(value)) return item;
            }
            PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", value, "EvokeCode"));
            return EvokeCode.NONE;
        }
    }

    /**
     * Scans in declaration order and returns the first constant that lists class_, compared by
     * identity, so a subclass of a listed activity does not match. CheckoutCounterActivity
     * therefore resolves to RECHARGE.
     */
    public static EvokeCode toEvokeCodeByActivity(Class<? extends Activity> class_) {
        for (EvokeCode item : EvokeCode.class.getEnumConstants()) {
            Class<? extends Activity> find = ListX.find(Arrays.asList(item.classes), arg -> arg == class_);
            if (find != null) {
                return item;
            }
        }
        return NONE;
    }

    /**
     * Matches the service class by identity. Each service class appears on exactly one constant,
     * so the match is unambiguous, and an unlisted class gives NONE.
     */
    public static EvokeCode toEvokeCodeByService(Class<? extends RegisterBaseService> clazz) {
        for (EvokeCode item : EvokeCode.class.getEnumConstants()) {
            if (item.getServiceClass() == clazz) {
                return item;
            }
        }
        return NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public Class<? extends Activity>[] getClasses() {
        return classes;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Class<? extends RegisterBaseService> getServiceClass() {
        return serviceClass;
    }

    public boolean isCashCounterBiz() {
        return this == RECHARGE
                || this == TRANSFER
                || this == WITHHOLDING
                || this == REDPACKET
                || this == ONLINEPAY
                || this == APP_PAY;
    }

    /**
     * A miss here returns null, not a fallback constant as the lookups into this enum do, so
     * callers must check the result. A key with no AuthType constant of that name logs a warning
     * and takes this path.
     */
    public AuthType toAuthType() {
        try {
            return AuthType.valueOf(key);
        } catch (Throwable e) {
            PLogUtil.w(String.format("Cannot be convert EvokeCode.'%s' to %s enum", key, "AuthType"));
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so sender and receiver must share the same declaration
        // order. Inserting or reordering constants changes what a parcelled value decodes to.
        dest.writeInt(ordinal());
    }

    public static final Creator<EvokeCode> CREATOR = new Creator<EvokeCode>() {

        @Override
        public EvokeCode[] newArray(int size) {
            return new EvokeCode[size];
        }

        @Override
        public EvokeCode createFromParcel(Parcel source) {
            // The ordinal indexes values(), and a number outside 0 to values().length - 1 throws
            // ArrayIndexOutOfBoundsException.
            return EvokeCode.values()[source.readInt()];
        }
    };
}
