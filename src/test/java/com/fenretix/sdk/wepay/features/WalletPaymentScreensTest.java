/*
 * Robolectric tests that drive the wallet SDK's payment screens (own pay code, portrait
 * authentication, web pay and the checkout counter) from an evoked business through their
 * activities. Each test builds a WalletScreens fixture with chained given... calls, evokes a
 * business, then moves through the screens with its top, await, click and type calls and reads its
 * server and results; @After stops the fixture. Native graphics mode gives real bitmap pixels, so
 * decode() reads the drawn QR and bar codes with ZXing and the tests compare their content with
 * the digits on screen.
 */
package com.fenretix.sdk.wepay.features;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeAuthFragment;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeBottomDialogActivity;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeDisplayFragment;
import com.fenretix.sdk.wepay.features.paycode.PayBarcodeLandActivity;
import com.fenretix.sdk.wepay.features.paycode.PayCardListDialogActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPersonPortraitActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.features.payment.CheckoutCounterActivity;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessActivity;
import com.fenretix.sdk.wepay.features.webpay.WebPayActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Wallet payment screens: each job from WalletPay.evoke against the local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletPaymentScreensTest {

    /**
     * Set by each test; it stays null if a test fails before building it, hence the null check in
     * stop().
     */
    private WalletScreens screens;

    @After
    public void stop() {
        if (screens != null) {
            screens.stop();
        }
    }

    private static Fragment shown(Activity activity) {
        // The pay-code screen swaps its auth and display fragments in fl_paycode, so the fragment
        // found there tells which page is showing.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fl_paycode);
    }

    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The ARGB pixels are copied row by row into one array of width × height, which
        // RGBLuminanceSource turns into luminance for ZXing; decode throws when no code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void ownPaycodeOpenedShownAndPaused() throws Exception {
        // A pay password, two bound cards and a certificate; the card ending 0128 is expected as
        // the default.
        screens = new WalletScreens().givenPassword("135790").givenCard("6222021234567890128", "13900139000")
                .givenCard("6222020987654321098", "13900139001").givenCertificate();
        screens.evoke("", AuthType.ACCESS_OWN_PAYCODE);
        OwnPaycodeActivity paycode = screens.top(OwnPaycodeActivity.class);
        screens.await("auth page", () -> shown(paycode) instanceof OwnPaycodeAuthFragment);
        // The checkbox is ticked before the open button, and the password is then asked on
        // CheckPwdActivity.
        screens.click(paycode.findViewById(R.id.checkbox));
        screens.click(paycode.findViewById(R.id.btn_openPaycode));
        screens.type(screens.top(CheckPwdActivity.class), "135790");
        // the code is drawn again once the default card is known (its suffix depends on the card)
        screens.await("codes for the default card", () -> shown(paycode) instanceof OwnPaycodeDisplayFragment
                && ((TextView) paycode.findViewById(R.id.own_bank_card_tv)).getText().toString().contains("0128"));
        // Waits a second and pumps so the code decoded is the redrawn one for the default card.
        Thread.sleep(1000);
        screens.pump();
        String qr = decode(paycode.findViewById(R.id.qrcode_img));

        screens.click(paycode.findViewById(R.id.barcode_img));
        PayBarcodeLandActivity land = screens.top(PayBarcodeLandActivity.class);
        screens.await("barcode", () -> ((ImageView) land.findViewById(R.id.barcode_img)).getDrawable() != null);
        // The digits are shown grouped with spaces; once the spaces are removed, the barcode and
        // the earlier QR code must both carry exactly these digits.
        String digits = ((TextView) land.findViewById(R.id.barcode_tv)).getText().toString().replaceAll("\\s", "");
        assertEquals(digits, decode(land.findViewById(R.id.barcode_img)));
        assertEquals(digits, qr);
        screens.click(land.findViewById(R.id.rl_close));

        // the card paid from is changed in the pay-card list
        screens.click(paycode.findViewById(R.id.rl_pay_order));
        PayCardListDialogActivity cards = screens.top(PayCardListDialogActivity.class);
        RecyclerView list = cards.findViewById(R.id.recycler_view);
        screens.await("cards", () -> list.getChildCount() == 3);
        // The label of the second row is captured before the click so the card shown afterwards
        // can be compared with it.
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.card_label_tv)).getText().toString();
        screens.click(list.getChildAt(1));
        screens.click(cards.findViewById(R.id.submit_btn));
        screens.await("card changed", () -> second.equals(((TextView) paycode.findViewById(R.id.own_bank_card_tv)).getText().toString()));

        // offline, the page shows codes kept in the pay-code database
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) paycode.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No active network means offline; a second OwnPaycodeActivity is built from the same
        // intent so its codes come from the pay-code database.
        network.setActiveNetworkInfo(null);
        ActivityController<OwnPaycodeActivity> reopened = Robolectric.buildActivity(OwnPaycodeActivity.class, paycode.getIntent()).setup();
        OwnPaycodeActivity offline = reopened.get();
        screens.await("offline codes", () -> shown(offline) instanceof OwnPaycodeDisplayFragment
                && ((ImageView) offline.findViewById(R.id.qrcode_img)).getDrawable() != null);
        // The Wi-Fi connection is restored, and the offline screen is finished and destroyed by
        // hand because the fixture did not build it.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        offline.finish();
        reopened.pause().stop().destroy();

        // pausing from the "more" sheet closes the pay code on the server, whose next codes answer says not opened
        screens.click(screens.top(OwnPaycodeActivity.class).findViewById(R.id.btn_more));
        screens.click(screens.top(OwnPaycodeBottomDialogActivity.class).findViewById(R.id.pause_paycode_btn));
        // The latest dialog's iosNegativeBtn carries out the pause here.
        screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.iosNegativeBtn));
        // After the pause the original screen shows the auth fragment again.
        screens.await("auth page again", () -> shown(paycode) instanceof OwnPaycodeAuthFragment);
    }

    @Test
    public void portraitAuthenticationStopsAtTheLivenessLicence() throws Exception {
        // Only a password and a certificate are needed to reach portrait authentication.
        screens = new WalletScreens().givenPassword("135790").givenCertificate();
        screens.evoke("", AuthType.AUTH_PERSON);
        AuthPersonPortraitActivity portrait = screens.top(AuthPersonPortraitActivity.class);
        screens.click(portrait.findViewById(R.id.submitBtn));
        screens.await("liveness ended", () -> portrait.findViewById(R.id.errorTv).isShown());
        // The error shown is the SDK's own string resource for an invalid liveness licence.
        assertEquals(portrait.getString(R.string.wbx_sdk_sensetime_license_invalid),
                ((TextView) portrait.findViewById(R.id.errorTv)).getText().toString());

        // leaving the liveness page before the engine answers and coming back still gets the answer
        ActivityController<WbxSilentLivenessActivity> face = Robolectric.buildActivity(WbxSilentLivenessActivity.class).create().start().resume();
        face.pause().resume();
        screens.await("liveness ended after a pause", () -> face.get().isFinishing());
    }

    @Test
    public void webPayPageEvokesTheBusinessOfItsWeboxLink() throws Exception {
        screens = new WalletScreens().givenPassword("135790").givenCertificate();
        // The server must allow the web-pay host before the page URL is evoked.
        screens.server.allowWebPayHost("pay.wallet.example");
        screens.evoke("https://pay.wallet.example/web/pay?order=1", AuthType.WEB_PAY);
        WebPayActivity webPay = screens.top(WebPayActivity.class);
        WebView page = webPay.findViewById(R.id.webView);
        assertEquals("https://pay.wallet.example/web/pay?order=1", shadowOf(page).getLastLoadedUrl());

        // the page's link to pay the order: the recharge it names opens the checkout counter
        String token = screens.server.createClientToken("RECHARGE", "8.00", screens.walletId);
        Uri link = Uri.parse("webox://evoke?token=" + token + "&businessCode=RECHARGE");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return link; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        CheckoutCounterActivity checkout = screens.top(CheckoutCounterActivity.class);
        screens.await("amount", () -> ((TextView) checkout.findViewById(R.id.amountLabel)).getText().toString().contains("8.00"));
    }

    @Test
    public void checkoutCounterAnswersNotPaid() throws Exception {
        screens = new WalletScreens().givenPassword("135790")
                .givenCard("6222021234567890128", "13900139000").givenCertificate();
        // A 10.00 recharge paid from the one bound card.
        screens.evoke(screens.server.createClientToken("RECHARGE", "10.00", screens.walletId), AuthType.RECHARGE);
        CheckoutCounterActivity checkout = screens.top(CheckoutCounterActivity.class);
        screens.await("amount", () -> ((TextView) checkout.findViewById(R.id.amountLabel)).getText().toString().contains("10.00"));

        // the bound card pays by password from the start
        screens.type(checkout, "000000");
        // The retry dialog is found by its hint text, taken from the SDK's string resource.
        String retry = checkout.getString(R.string.wbx_sdk_retry_hint);
        screens.await("retry dialog", () -> WalletScreens.shownText(retry) != null);
        screens.click(WalletScreens.shownText(retry));
        // After the wrong password the payment method is switched; the list holds a single method,
        // which is chosen before the right password is typed.
        screens.click(checkout.findViewById(R.id.switchPaymentMethodBtn));
        RecyclerView methods = checkout.findViewById(R.id.paymentCardRecyclerView);
        screens.await("methods", () -> methods.getChildCount() == 1);
        screens.click(methods.getChildAt(0).findViewById(R.id.choose_card_top_rl));
        screens.type(checkout, "135790");
        screens.await("answer", () -> !screens.results.isEmpty());
        // The server leaves the recharge unpaid, so the result is FAIL with the not-paid cause
        // even with the right password.
        assertEquals("[FAIL 订单未支付]", screens.results.toString());
    }

    /**
     * Password validation on the checkout counter: a wrong password shows the retry dialog, the right one is
     * validated by the server and the listener gets SUCCESS.
     */
    @Test
    public void validatePasswordRetriesThenGoesOn() throws Exception {
        screens = new WalletScreens().givenPassword("135790").givenCertificate();
        // VALIDATE_PASSWORD uses a 0.00 token, and the counter asks only for the password.
        screens.evoke(screens.server.createClientToken("VALIDATE_PASSWORD", "0.00", screens.walletId), AuthType.VALIDATE_PASSWORD);
        CheckoutCounterActivity checkout = screens.top(CheckoutCounterActivity.class);
        // "000000" is wrong for the given "135790", so the retry dialog must appear before the
        // right password is typed.
        screens.type(checkout, "000000");
        String retry = checkout.getString(R.string.wbx_sdk_retry_hint);
        screens.await("retry dialog", () -> WalletScreens.shownText(retry) != null);
        screens.click(WalletScreens.shownText(retry));
        screens.type(checkout, "135790");
        screens.await("answer", () -> !screens.results.isEmpty());
        // The result is SUCCESS with an empty cause.
        assertEquals("[SUCCESS ]", screens.results.toString());
    }

    /**
     * Face as the payment method, where the checkout counter asks only for the face: the liveness dialog refuses at
     * the SenseTime licence check and the checkout shows that cause.
     */
    @Test
    public void silenceRescindStopsAtTheLivenessLicence() throws Exception {
        // givenFacePay makes face the payment method, so the counter shows only its face button.
        screens = new WalletScreens().givenPassword("135790").givenFacePay().givenCertificate();
        screens.evoke(screens.server.createClientToken("SILENCE_RESCIND", "0.00", screens.walletId), AuthType.SILENCE_RESCIND);
        CheckoutCounterActivity checkout = screens.top(CheckoutCounterActivity.class);
        screens.await("face button", () -> checkout.findViewById(R.id.submitBtn).isShown());
        screens.click(checkout.findViewById(R.id.submitBtn));
        String cause = checkout.getString(R.string.wbx_sdk_sensetime_license_invalid);
        // The checkout shows the same invalid-licence text as the portrait test.
        screens.await("licence error", () -> WalletScreens.shownText(cause) != null);
    }
}
