/*
 * Static starters for the SDK's activities. Every business page goes through goBizPage, which
 * first copies the optional caller extras into the Intent and then adds the node's evoke data. So
 * the four fixed keys overwrite any caller extra with the same name. A null request code starts
 * the page plainly; otherwise the page is started for a result. Only the agreement and web-pay
 * starters let callers pass a request code and extras. The web and OCR starters hand off to static
 * methods on their own activities.
 */
package com.fenretix.sdk.wepay.platform.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.features.WbxResultActivity;
import com.fenretix.sdk.wepay.features.WbxWebActivity;
import com.fenretix.sdk.wepay.features.agreement.AgreementActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPersonPortraitActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPhoneNumberActivity;
import com.fenretix.sdk.wepay.features.auth.AuthenticationActivity;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.bank.OwnerBankCardListActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrSelectPhotoSourceActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.features.password.RetrievePayPwdActivity;
import com.fenretix.sdk.wepay.features.password.SetupPwdActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeActivity;
import com.fenretix.sdk.wepay.features.payment.CheckoutCounterActivity;
import com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity;
import com.fenretix.sdk.wepay.features.user.UserInfoActivity;
import com.fenretix.sdk.wepay.features.webpay.WebPayActivity;
import com.fenretix.sdk.wepay.kernel.biz.BusinessNode;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;

/**
 * Opens the SDK pages. A business page gets its node's evoke and code, the origin code and the
 * auth-item flag as the extras EVOKE, EVOKE_CODE, ORIGIN_EVOKE_CODE and HAS_AUTH_ITEM, which
 * WbxBundleActivityDelegateImpl reads.
 */
public final class Navigation {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Navigation() {
    }

    /**
     * node must not be null, since its getters are called without a check; origin, requestCode and
     * extras may be null.
     */
    private static void goBizPage(Activity from, Class<? extends Activity> page, EvokeCode origin, BusinessNode node,
                                  Integer requestCode, Intent extras) {
        Intent intent = new Intent(from, page);
        // Caller extras go in before the fixed keys, so a caller cannot override EVOKE,
        // EVOKE_CODE, ORIGIN_EVOKE_CODE or HAS_AUTH_ITEM.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The casts pick the Parcelable overload of putExtra; a value whose class does not
        // implement Parcelable fails here with ClassCastException, while a null value is stored as
        // null.
        intent.putExtra("EVOKE", node.getEvoke())
                .putExtra("EVOKE_CODE", (Parcelable) node.getEvokeCode())
                .putExtra("ORIGIN_EVOKE_CODE", (Parcelable) origin)
                .putExtra("HAS_AUTH_ITEM", node.isAuthItem());
        // With no request code, the started page cannot deliver a result to onActivityResult of
        // from.
        if (requestCode == null) {
            from.startActivity(intent);
        } else {
            from.startActivityForResult(intent, requestCode);
        }
    }

    public static void goAddBankCardPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, AddBankCardActivity.class, origin, node, null, null);
    }

    /**
     * Pass a non-null requestCode to get the agreement page's result back in from; extras may
     * carry page-specific values.
     */
    public static void goAgreementPage(Activity from, EvokeCode origin, BusinessNode node, Integer requestCode, Intent extras) {
        goBizPage(from, AgreementActivity.class, origin, node, requestCode, extras);
    }

    public static void goAuthPersonPortraitPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, AuthPersonPortraitActivity.class, origin, node, null, null);
    }

    public static void goAuthenticationPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, AuthenticationActivity.class, origin, node, null, null);
    }

    public static void goCheckPwdPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, CheckPwdActivity.class, origin, node, null, null);
    }

    /**
     * Despite the SMS name, the page opened is AuthPhoneNumberActivity.
     */
    public static void goCheckSMSPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, AuthPhoneNumberActivity.class, origin, node, null, null);
    }

    public static void goCheckoutCounterPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, CheckoutCounterActivity.class, origin, node, null, null);
    }

    public static void goInstallCertPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, InstallCertActivity.class, origin, node, null, null);
    }

    public static void goOcrIdCardUploadPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, OcrIdCardUploadActivity.class, origin, node, null, null);
    }

    public static void goOwnPaycodePage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, OwnPaycodeActivity.class, origin, node, null, null);
    }

    public static void goOwnerBankCardListPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, OwnerBankCardListActivity.class, origin, node, null, null);
    }

    public static void goRetrievePayPwdPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, RetrievePayPwdActivity.class, origin, node, null, null);
    }

    public static void goSecuritySettingsPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, SecuritySettingsActivity.class, origin, node, null, null);
    }

    public static void goSetupPwdPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, SetupPwdActivity.class, origin, node, null, null);
    }

    public static void goUserInfoPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, UserInfoActivity.class, origin, node, null, null);
    }

    public static void goWbxResultPage(Activity from, EvokeCode origin, BusinessNode node) {
        goBizPage(from, WbxResultActivity.class, origin, node, null, null);
    }

    /**
     * Same contract as goAgreementPage: the request code and extras are both optional.
     */
    public static void goWebPayPage(Activity from, EvokeCode origin, BusinessNode node, Integer requestCode, Intent extras) {
        goBizPage(from, WebPayActivity.class, origin, node, requestCode, extras);
    }

    /**
     * A plain web page with its title; no result is expected.
     */
    public static void goWebPage(Activity from, String title, String url) {
        WbxWebActivity.goWbxWebPage(from, title, url, -1);
    }

    public static void goWebPage(Activity from, String url, int requestCode) {
        // The title is left empty; the caller gets a result under requestCode.
        WbxWebActivity.goWbxWebPage(from, "", url, requestCode);
    }

    /**
     * takeFlag is passed on unchanged to the OCR source page.
     */
    public static void goORCSourcePageForResult(Activity from, int takeFlag) {
        OcrSelectPhotoSourceActivity.goORCSourcePageForResult(from, takeFlag);
    }

    public static void goOrcCameraPageForResult(Activity from, int takeFlag) {
        OcrCameraActivity.goOrcCameraPageForResult(from, takeFlag);
    }
}
