/*
 * Robolectric tests, run with a paused main looper, that drive the wallet SDK's account screens
 * from WalletPay.evoke through each started activity against a local wallet server, as a user
 * would tap and type. next() pops started intents and builds the matching activity, idle() runs
 * the main queue and destroys finishing activities, and await() polls a condition while the server
 * answers on other threads. The listener records every business result in results, which most
 * tests assert on. setUp must run first: it opens a wallet on a fresh server, routes the SDK's DNS
 * there and builds a blank host activity as controllers' first entry, and tearDown drains pending
 * work before stopping the server.
 */
package com.fenretix.sdk.wepay.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.eldemex.lifeshb.AppStart;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.features.agreement.AgreementActivity;
import com.fenretix.sdk.wepay.features.auth.AuthPhoneNumberActivity;
import com.fenretix.sdk.wepay.features.auth.AuthenticationActivity;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.features.password.RetrievePayPwdActivity;
import com.fenretix.sdk.wepay.features.password.SetupPwdActivity;
import com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity;
import com.fenretix.sdk.wepay.features.user.UserInfoActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.mvp.MVPHelper;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * Wallet account screens: each job from WalletPay.evoke(...) through the screens as a user uses them, against the
 * local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletAccountScreensTest {

    /**
     * Used to open the wallet, to read back the SMS code the server sent, and as the bank card's
     * phone number.
     */
    private static final String MOBILE = "13800138000";
    private static final String ID_CARD = "110101199003071234";
    /** A server per test, so a merchant (whose platform certificate the SDK keeps) and a wallet per test. */
    private static int runs;

    /**
     * Field initializers run in declaration order, so MERCHANT reads runs before WALLET reads and
     * increments it; with runs at 0 this gives "M100" and "1001202387654321", and the next test
     * instance gets "M101" and "1001202387654320".
     */
    private final String MERCHANT = "M10" + runs;
    private final String WALLET = "10012023" + (87654321 - runs++);
    private LocalServers servers;
    private WalletServer wallet;
    /**
     * Each entry is status + ":" + cause, so a success with an empty cause is recorded as
     * "SUCCESS:".
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Dialogs already returned by dialog(), so a later call waits for a new dialog instead of
     * returning one that is still showing.
     */
    private final List<Dialog> shown = new ArrayList<>();
    private final OnEvokeResultListenerAdapter listener = new OnEvokeResultListenerAdapter() {
        @Override
        public void onEvokeResult(AuthType authType, Status status, String cause) {
            results.add(status + ":" + cause);
        }
    };
    /**
     * Every controller this test built; index 0 is the blank host activity from setUp, and idle()
     * removes entries whose activity is finishing.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new server per test, so certificates and passwords from one test cannot meet another
        // test's wallet.
        servers = LocalServers.start();
        wallet = servers.getWallet();
        wallet.openWallet(MERCHANT, WALLET, "张三", ID_CARD, MOBILE);
        // Every host the SDK looks up is resolved by the local servers, so its HTTP calls reach
        // the stub server.
        WbxSdkConstants.Http.setDns(host -> servers.resolve(host));
        // Granted up front so screens that check these permissions go on without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA);
        // A fixed ANDROID_ID, so the device identifier read through Settings.Secure is the same in
        // every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        AppStart.acquireProviders();
        // The blank host activity; webPageEndsAtJumpPage starts its page from it.
        controllers.add(Robolectric.buildActivity(Activity.class).setup());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Requests still under way are answered and delivered first, so no answer is lost with the
        // server.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        servers.stop();
        WalletPay.removeOnEvokeResultListener(listener);
        // Global config is static and firstPayPassword turns easy passwords off, so it is restored
        // here for the next test.
        WbxSdkConstants.GlobalConfig.setAllowEasyPassword(true);
    }

    private void evoke(AuthType type, String token) {
        // Every business of this class runs for this test's merchant and wallet and reports to the
        // one listener.
        WalletPay.evoke(MERCHANT, WALLET, token, type, listener);
    }

    /** Waits for the next started screen, as the system would start it. */
    private <A extends Activity> A next(Class<A> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 500 rounds 20 ms apart, about ten seconds; getNextStartedActivity consumes each
        // intent, so intents for other classes are dropped, and the first intent for the asked
        // class is built and fully set up with its extras.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
                    controllers.add(controller);
                    return controller.get();
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below is never reached.
        fail("no " + type.getSimpleName() + " started; results " + results);
        return null;
    }

    /** Runs the main thread's queue and takes finished screens down, as the system would. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because finished controllers are removed from the list inside the
        // loop.
        for (ActivityController<?> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                // Takes the finished screen through pause, stop and destroy, then runs the queue
                // again for anything its teardown posted.
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void click(Activity activity, int id) {
        // Idling before lets the view exist and be current; idling after runs what the click or
        // text change posted.
        idle();
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(Activity activity, int id, String text) {
        idle();
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /** Waits until the condition holds, letting the main thread and the network run. */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Same bound as next(), about ten seconds; the condition is checked once more after the
        // loop so a state reached on the last round still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) fail("timed out waiting for " + what);
    }

    /** INSTALL_CERT up to the real-name screen, which has sent an SMS code, with the ID number typed. */
    private AuthenticationActivity certificateAuthentication() throws Exception {
        // INSTALL_CERT is evoked with an empty token.
        evoke(AuthType.INSTALL_CERT, "");
        InstallCertActivity install = next(InstallCertActivity.class);
        click(install, R.id.enable_cert_btn);
        AuthenticationActivity auth = next(AuthenticationActivity.class);
        type(auth, R.id.webox_edit_authentication_num, ID_CARD);
        return auth;
    }

    /** INSTALL_CERT: the real-name screen sends an SMS code, checks the ID number and saves the certificate. */
    private void installCert() throws Exception {
        // The code typed is the last one the server sent to MOBILE, so it is always the right one.
        submitCertificateCode(certificateAuthentication(), wallet.lastSmsCode(MOBILE));
    }

    private void submitCertificateCode(AuthenticationActivity auth, String code) throws Exception {
        type(auth, R.id.webox_edit_authentication_msgCode, code);
        click(auth, R.id.webox_btn_authentication_install);
        // Success is shown as a message dialog whose positive button must be pressed to close it.
        AlertDialog saved = dialog();
        assertEquals("数字证书安装成功", message(saved));
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a message dialog (not the loading one) to show. */
    private AlertDialog dialog() throws InterruptedException {
        // A one-element array lets the lambda hand the found dialog out, since a captured local
        // must be effectively final.
        AlertDialog[] found = new AlertDialog[1];
        await("a message dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only a showing AlertDialog with a message view that was not returned before
                // counts; a dialog without android.R.id.message, such as a loading one, is
                // skipped.
                if (d instanceof AlertDialog && d.isShowing() && d.findViewById(android.R.id.message) != null
                        && !shown.contains(d)) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        // Remembered so the next call skips this dialog even if it is still on screen.
        shown.add(found[0]);
        return found[0];
    }

    @Test
    public void installCertificate() throws Exception {
        // an SMS code the server did not send: its cause is shown, nothing is saved, the page stays for another try
        AuthenticationActivity auth = certificateAuthentication();
        String sent = wallet.lastSmsCode(MOBILE);
        // Picks a code that cannot match: "123456" if the server sent "654321", otherwise
        // "654321".
        type(auth, R.id.webox_edit_authentication_msgCode, sent.equals("654321") ? "123456" : "654321");
        click(auth, R.id.webox_btn_authentication_install);
        // The rejection reaches the user through WalletScreens.toast(), and the page must not
        // finish nor the key file exist.
        await("the cause", () -> "短信验证码错误".equals(WalletScreens.toast()));
        assertFalse(WalletPay.existsPrivateKeyCerFile(MERCHANT, WALLET));
        assertFalse(auth.isFinishing());

        Thread.sleep(500); // the button takes a tap again 450 ms after the last one
        submitCertificateCode(auth, sent);
        assertTrue(WalletPay.existsPrivateKeyCerFile(MERCHANT, WALLET));
        // After saving, the key storage reports the certificate as enabled.
        assertTrue(CommonUtils.getKeyStorage().enableCert());
    }

    /** Reads an agreement page through its JavaScript bridge, as the page would report its height, and confirms it. */
    private void confirmAgreement(AgreementActivity page) throws Exception {
        idle();
        WebView webView = page.findViewById(R.id.webView);
        // The page's bridge is registered under the name "android"; its class is not named here,
        // so onWindowHeight is found by name and int signature and called with 0.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        bridge.getClass().getMethod("onWindowHeight", int.class).invoke(bridge, 0);
        click(page, R.id.btn_confirm);
        // Confirming finishes the agreement page; the wait fails if it stays open.
        await("agreement confirmed", page::isFinishing);
    }

    /** Types the digits on the password keyboard of the page, key by key ('⌫' is the delete key). */
    private void typeKeys(Activity activity, String digits) throws InterruptedException {
        // One key per character with 60 ms between taps, so each press is taken as its own tap.
        for (char c : digits.toCharArray()) {
            idle();
            // The keyboard's keys are searched for across the whole window, not only the
            // activity's content view.
            View key = findKey(activity.getWindow().getDecorView(), String.valueOf(c));
            assertNotNull("key " + c, key);
            key.performClick();
            Thread.sleep(60);
        }
        idle();
    }

    private static View findKey(View view, String label) {
        // && binds tighter than ||: a key_tv whose text equals the label, or a visible cancel_img
        // when the label is "⌫"; the parent is returned because that container is what takes the
        // click. Search is depth-first and the first match wins.
        if (view.getId() == R.id.key_tv && label.contentEquals(((TextView) view).getText())
                || view.getId() == R.id.cancel_img && view.getVisibility() == View.VISIBLE && label.equals("⌫")) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findKey(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A new pay password, typed twice on the set-password screen. */
    private void enterNewPassword(SetupPwdActivity setup, String password) throws InterruptedException {
        typeKeys(setup, password);
        // Advances the paused looper by a second so the screen's switch to the confirm step,
        // posted with a delay, runs before the prompt is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请再次输入支付密码", text(setup, R.id.layout_password_label_message));
        typeKeys(setup, password);
    }

    /** The agreements (auth items of a fresh wallet) are read and confirmed. */
    private void confirmAgreements() throws Exception {
        // A fresh wallet starts two agreement screens; the second is on top, so it is confirmed
        // before the first.
        AgreementActivity first = next(AgreementActivity.class);
        AgreementActivity second = next(AgreementActivity.class);
        confirmAgreement(second);
        confirmAgreement(first);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstPayPassword() throws Exception {
        installCert();
        // FIRSTSET_PASSWORD needs a client token for this wallet and an installed certificate.
        evoke(AuthType.FIRSTSET_PASSWORD, wallet.createClientToken("FIRSTSET_PASSWORD", null, WALLET));
        confirmAgreements();
        SetupPwdActivity setup = next(SetupPwdActivity.class);
        // Turned off only after the set-password screen is up; tearDown turns it back on.
        WbxSdkConstants.GlobalConfig.setAllowEasyPassword(false);
        typeKeys(setup, "123456");
        assertEquals("密码过于简单，请重新设置", text(setup, R.id.layout_password_label_error));
        // The keys 2, 5, 8, 0, 4 are typed, ⌫ removes the 4, then 3 and 6 follow, so "258036" is
        // entered on both passes.
        enterNewPassword(setup, "25804⌫36");
        WbxResultActivity result = next(WbxResultActivity.class);
        click(result, R.id.result_done_btn);
        await("listener told", () -> !results.isEmpty());
        // Exactly one result, a success with an empty cause, and only after the result page's done
        // button.
        assertEquals(Arrays.asList("SUCCESS:"), results);
    }

    @Test
    public void securitySettings() throws Exception {
        // a fresh wallet: agreements and a first password come before the settings
        SecuritySettingsActivity settings = settingsWithPassword("258036");
        // The person-auth row only appears once the server's status has arrived.
        await("person-auth status", () -> settings.findViewById(R.id.personAuthLL).getVisibility() == View.VISIBLE);
        assertEquals("未认证", text(settings, R.id.personAuthStatusLabel));

        // change password: a wrong old password offers a retry, the right one goes on
        click(settings, R.id.rl_modify);
        CheckPwdActivity check = next(CheckPwdActivity.class);
        // The password set was "258036", so "147036" is wrong.
        typeKeys(check, "147036");
        AlertDialog wrong = dialog();
        assertEquals("重试", wrong.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        wrong.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        typeKeys(check, "258036");
        // The right old password leads to the set-password screen for the new one.
        enterNewPassword(next(SetupPwdActivity.class), "369147");
        WbxResultActivity changed = next(WbxResultActivity.class);
        assertEquals("修改支付密码成功", text(changed, R.id.result_label_tv));
        click(changed, R.id.result_done_btn);
        // Done on the result page starts the settings screen again as a new activity.
        SecuritySettingsActivity back = next(SecuritySettingsActivity.class);

        // user info from the server
        click(back, R.id.rl_user_info);
        UserInfoActivity info = next(UserInfoActivity.class);
        await("user info", () -> !text(info, R.id.webox_tv_user_info_name).isEmpty());
        // The server's name and ID number come back masked; the ID keeps its first 3 and last 4 of
        // 18 characters, leaving 11 stars.
        assertEquals("*三", text(info, R.id.webox_tv_user_info_name));
        assertEquals("110***********1234", text(info, R.id.webox_tv_user_info_id_card_name));

        // leaving the settings cancels the business
        info.onBackPressed();
        // Back from user info starts the settings screen again, and back from there ends the
        // business with a cancel.
        SecuritySettingsActivity again = next(SecuritySettingsActivity.class);
        idle();
        again.onBackPressed();
        await("listener told", () -> results.contains("CANCEL:用户取消"));
    }

    /** A fresh wallet with a certificate and a first pay password, on its security settings. */
    private SecuritySettingsActivity settingsWithPassword(String password) throws Exception {
        installCert();
        // Same path as firstPayPassword but through ACCESS_SAFETY, which ends on the settings
        // screen instead of a result page.
        evoke(AuthType.ACCESS_SAFETY, wallet.createClientToken("ACCESS_SAFETY", null, WALLET));
        confirmAgreements();
        enterNewPassword(next(SetupPwdActivity.class), password);
        return next(SecuritySettingsActivity.class);
    }

    @Test
    public void securitySettingsForgottenPassword() throws Exception {
        SecuritySettingsActivity settings = settingsWithPassword("258036");
        click(settings, R.id.rl_find);
        RetrievePayPwdActivity retrieve = next(RetrievePayPwdActivity.class);
        // Retrieval starts with the ID number, then a bank card with its phone, then an SMS code,
        // then a new password.
        type(retrieve, R.id.webox_edit_find_password, ID_CARD);
        click(retrieve, R.id.webox_btn_verify);
        AddBankCardActivity card = next(AddBankCardActivity.class);
        type(card, R.id.webox_edit_add_bank_card_number, "6222021234567894");
        type(card, R.id.webox_edit_add_bank_phone, MOBILE);
        // The agreement box has to be visible before its check is ticked, or the next button
        // cannot go on.
        await("agreements shown", () -> card.findViewById(R.id.layout_agreement).getVisibility() == View.VISIBLE);
        click(card, R.id.iv_check);
        click(card, R.id.webox_btn_add_bank_next);
        AuthPhoneNumberActivity sms = next(AuthPhoneNumberActivity.class);
        // The last SMS code the server sent to MOBILE answers the phone check.
        type(sms, R.id.webox_edit_authentication_msg, wallet.lastSmsCode(MOBILE));
        click(sms, R.id.webox_btn_authentication_next);
        enterNewPassword(next(SetupPwdActivity.class), "369147");
        WbxResultActivity found = next(WbxResultActivity.class);
        assertEquals("找回支付密码成功", text(found, R.id.result_label_tv));
        click(found, R.id.result_done_btn);
        // Done on the result page returns to the settings screen.
        next(SecuritySettingsActivity.class);
    }

    @Test
    public void agreementBackFailsTheBusiness() throws Exception {
        installCert();
        evoke(AuthType.ACCESS_SAFETY, wallet.createClientToken("ACCESS_SAFETY", null, WALLET));
        // The first agreement started is kept unconfirmed while the second, on top, is confirmed.
        AgreementActivity first = next(AgreementActivity.class);
        confirmAgreement(next(AgreementActivity.class));
        // the other agreement is closed unconfirmed
        click(first, R.id.btn_close);
        await("listener told", () -> !results.isEmpty());
        // Closing an unconfirmed agreement fails the whole business with its cause rather than
        // cancelling it.
        assertEquals(Arrays.asList("FAIL:用户取消协议确认"), results);
    }

    /** A cool-down that has run out is over: the "get code" button is not held for another 60 s. */
    @Test
    public void smsCoolDownEndsWithItsCountdown() throws Exception {
        // MVPHelper reads the view's @InjectPresenter annotation on attach, creates the presenter
        // on onCreate, and hands it out by its API type.
        MVPHelper mvp = new MVPHelper();
        CoolDownView view = new CoolDownView();
        mvp.attach(view);
        mvp.onCreate(null);
        SmsAuthCodeCoolTimePresenterApi coolTime = mvp.getPresenterAPI(SmsAuthCodeCoolTimePresenterApi.class);
        // The presenter's static CACHE map, keyed by view class, is filled by reflection so the
        // timer starts from an earlier cool-down state instead of a new one.
        Field cache = SmsAuthCodeCoolTimePresenter.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        // a screen left with about a second of its cool-down to go
        ((Map<Class<?>, Object>) cache.get(null)).put(CoolDownView.class, SmsAuthCodeCoolTimePresenter.CoolTimeBo.start(2));
        List<Integer> seconds = new ArrayList<>();
        // Each tick's remaining seconds are collected; reaching 0 marks the countdown's end.
        coolTime.startSmsCodeCoolTimer(seconds::add);
        assertTrue(coolTime.isCooling());
        await("countdown ends", () -> seconds.contains(0));
        // A short pause lets the end of the countdown take effect before the state is checked.
        Thread.sleep(50);
        assertFalse(coolTime.isCooling());
        mvp.detach();
    }

    /**
     * Links this view class to SmsAuthCodeCoolTimePresenter for MVPHelper; the view needs no
     * members of its own.
     */
    @InjectPresenter(SmsAuthCodeCoolTimePresenter.class)
    private static final class CoolDownView {
    }

    @Test
    public void webPageEndsAtJumpPage() throws Exception {
        Activity host = controllers.get(0).get();
        // Starts the web page from the blank host with a title, a start URL and request code 100.
        WbxWebActivity.goWbxWebPage(host, "银行卡验证", "https://bank.example/card/redirect.html", 100);
        WbxWebActivity page = next(WbxWebActivity.class);
        assertEquals("银行卡验证", text(page, R.id.webox_toolbar_name));
        WebView webView = page.findViewById(R.id.wv);
        assertEquals("https://bank.example/card/redirect.html", shadowOf(webView).getLastLoadedUrl());
        // the bank page redirects to the wallet's landing page
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // a phone link on the bank page is not the landing page
        client.shouldOverrideUrlLoading(webView, new NavigationRequest(Uri.parse("tel:95588")));
        assertFalse(page.isFinishing());
        // A navigation to the wallet's jumpPage.jsp finishes the page with RESULT_OK.
        client.shouldOverrideUrlLoading(webView, new NavigationRequest(Uri.parse("https://bank.example/wbx/jumpPage.jsp?r=1")));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /**
     * A minimal WebResourceRequest for driving the page's WebViewClient directly: a main-frame GET
     * redirect without a gesture or headers, where only the URL differs.
     */
    private static final class NavigationRequest implements WebResourceRequest {
        private final Uri url;

        NavigationRequest(Uri url) {
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return true;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return new HashMap<>();
        }
    }
}
