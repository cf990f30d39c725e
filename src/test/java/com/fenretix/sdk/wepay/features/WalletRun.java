package com.fenretix.sdk.wepay.features;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenretix.permissions.PermissionRequestActivity;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.auth.AuthenticationActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * One wallet run under Robolectric for the screen jobs: the local servers, the SDK's providers, a host page, the
 * evoke and its results; then the pages the SDK starts are run one by one as a user goes through them.
 */
final class WalletRun {

    static final String MERCHANT = "M100";
    static final String MOBILE = "13800138000";
    static final String ID_CARD = "110101199003071234";
    static final String DEVICE = "a1b2c3d4e5f60718";

    private static LocalServers sServers;

    final LocalServers servers;
    final WalletServer server;
    final String walletId;
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> results = new ArrayList<>();

    private static final java.util.concurrent.atomic.AtomicInteger WALLETS = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * A new wallet on the local server for each run (the SDK keeps a wallet's certificate across runs in this JVM).
     */
    WalletRun() throws Exception {
        this.walletId = String.format(java.util.Locale.ROOT, "100120230000%04d", WALLETS.incrementAndGet());
        servers = servers();
        WbxSdkConstants.Http.setDns(servers::resolve);
        server = servers.getWallet();
        server.openWallet(MERCHANT, walletId, "张三", ID_CARD, MOBILE);
        // the device's id, which a phone has and Robolectric leaves empty
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE);
        app.getContentResolver().acquireContentProviderClient("com.eldemex.lifeshb.ehk-installer");
        Robolectric.setupContentProvider(WbxContext.class, "com.eldemex.lifeshb.wbx-context");
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * MANUAL_CHECK_CER on a phone without a certificate: the install page, the SMS and ID check, then success.
     */
    void installThroughManualCheck() throws Exception {
        evoke(AuthType.MANUAL_CHECK_CER, "");
        InstallCertActivity install = next(InstallCertActivity.class);
        if (!screen(install).contains("未启用数字证书")) {
            throw new AssertionError(screen(install).toString());
        }
        click(install, R.id.enable_cert_btn);
        AuthenticationActivity auth = next(AuthenticationActivity.class);
        type(auth, R.id.webox_edit_authentication_num, WalletRun.ID_CARD);
        type(auth, R.id.webox_edit_authentication_msgCode, server.lastSmsCode(WalletRun.MOBILE));
        click(auth, R.id.webox_btn_authentication_install);
        await("the installed dialog", () -> "数字证书安装成功".equals(dialogMessage()));
        confirmDialog();
        await("the evoke result", () -> results.contains("MANUAL_CHECK_CER SUCCESS "));
    }

    /**
     * Another phone of the same wallet takes a certificate (one-time key, as AUTO_CHECK_CER does), talking to the
     * server as the SDK does.
     */
    void certificateOnAnotherDevice(String deviceNo, String deviceDesc) throws Exception {
        java.net.HttpURLConnection download = (java.net.HttpURLConnection) new java.net.URL(
                "https://webox.pay.example/merchant/cert/downloadPlatformCer/" + MERCHANT).openConnection();
        byte[] x509 = java.util.Base64.getMimeDecoder().decode(new String(download.getInputStream().readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8));
        org.json.JSONObject body = new org.json.JSONObject()
                .put("secretKey", server.createCertSecretKey(walletId)).put("deviceDesc", deviceDesc)
                .put("osVersion", "android-35").put("walletId", walletId).put("deviceNo", deviceNo)
                .put("merchantId", MERCHANT).put("version", "a-p-c-1.5.4").put("isRoot", false);
        java.util.Map<String, Object> sealed = com.fenretix.crypto.EhkJNI.pubKeyEncrypt(x509, body.toString());
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(
                "https://webox.pay.example/wallet/cert/generateCertBySecretKey").openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        call.setRequestProperty("needEncryption", "false");
        call.setRequestProperty("walletId", walletId);
        call.setRequestProperty("merchantId", MERCHANT);
        try (java.io.OutputStream out = call.getOutputStream()) {
            out.write(((String) sealed.get("body")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        String answer = new String(call.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        if (!answer.contains("SUCCESS")) {
            throw new AssertionError("no certificate for " + deviceNo + ": " + answer);
        }
    }

    /**
     * The wallet's earlier use, done through the SDK's own API once this device holds its certificate: the
     * agreements confirmed and the pay password set (as the keyboard sends it).
     */
    void agreementsConfirmedAndPasswordSet(String password) throws Exception {
        com.fenretix.sdk.wepay.network.WePayApi api = new com.fenretix.sdk.wepay.network.WePayApi(WalletRun.class);
        List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        api.agreementQuery(com.fenretix.sdk.wepay.domain.bo.EncryptionBO.disable(), answers::add, answers::add);
        await("the agreements", () -> answers.size() == 1);
        for (com.fenretix.sdk.wepay.domain.bean.AgreementBean agreement
                : ((com.fenretix.sdk.wepay.domain.bean.AgreementResultBean) answers.get(0)).getAgreementList()) {
            int before = answers.size();
            api.agreementConfirm(new com.fenretix.sdk.wepay.domain.bo.AgreementConfirmBO(agreement.getId()), answers::add, answers::add);
            await("agreement " + agreement.getId(), () -> answers.size() == before + 1);
        }
        int before = answers.size();
        api.setTradePassword(com.fenretix.sdk.wepay.domain.bo.PasswordBO.setupPassword(keyboard(password)), answers::add, answers::add);
        await("the password", () -> answers.size() == before + 1);
        if (!(answers.get(before) instanceof com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean)) {
            throw new AssertionError("password not set: " + answers.get(before));
        }
    }

    /**
     * A password as the SDK's number keyboard sends it: each digit sealed with the wallet id, joined by ";".
     */
    String keyboard(String digits) {
        java.util.StringJoiner joined = new java.util.StringJoiner(";");
        for (char digit : digits.toCharArray()) {
            joined.add(com.fenretix.crypto.EhkJNI.des3Encrypt(String.valueOf(digit), walletId, walletId, ""));
        }
        return joined.toString();
    }

    /**
     * The local servers, started once for this JVM: the wallet keeps the platform certificate it downloaded, as a
     * phone does, so every run talks to the same server (each with its own wallet).
     */
    private static synchronized LocalServers servers() throws Exception {
        if (sServers == null) {
            sServers = LocalServers.start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServers::stop));
        }
        return sServers;
    }

    void stop() {
        PAGES.clear();
    }

    void evoke(AuthType type, String token) {
        WalletPay.evoke(MERCHANT, walletId, token, type, new OnEvokeResultListenerAdapter() {
            @Override
            public void onEvokeResult(AuthType authType, Status status, String desc) {
                results.add(authType + " " + status + " " + desc);
            }
        });
    }

    private static final List<org.robolectric.android.controller.ActivityController<?>> PAGES = new ArrayList<>();

    /**
     * Runs what the main thread has queued; pages that finished are taken down as Android does.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (org.robolectric.android.controller.ActivityController<?> page : new ArrayList<>(PAGES)) {
            if (page.get().isFinishing()) {
                PAGES.remove(page);
                page.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the next page the app starts (answering the SDK's permission request on the way) up to resumed.
     */
    <T extends Activity> T next(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        await(type.getSimpleName() + " to start", () -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        Class<? extends Activity> page = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
        // the page below stops being the resumed one, as Android pauses it
        if (!PAGES.isEmpty() && !PAGES.get(PAGES.size() - 1).get().isFinishing()) {
            PAGES.get(PAGES.size() - 1).pause();
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(page, started[0]).setup();
        PAGES.add(controller);
        Activity activity = controller.get();
        idle();
        if (activity instanceof PermissionRequestActivity && type != PermissionRequestActivity.class) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            return next(type);
        }
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + page.getSimpleName());
        }
        return type.cast(activity);
    }

    /**
     * The result of a page this one started for a result, handed back as Android does (Robolectric keeps one list
     * of pages started for results; the child's entry is looked up in it).
     */
    static void returnResult(Activity opener, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        while (!child.getClass().getName().equals(started.intent.getComponent().getClassName())) {
            started = shadowOf(opener).getNextStartedActivityForResult();
        }
        shadowOf(opener).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        // back on top: Android resumes the opener after handing it the result
        for (org.robolectric.android.controller.ActivityController<?> page : new ArrayList<>(PAGES)) {
            if (page.get() == opener && !opener.isFinishing()) {
                PAGES.remove(page);
                PAGES.add(page);
                page.resume();
                idle();
            }
        }
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Types digits on the SDK's number keyboard shown on the page, key by key.
     */
    static void typeOnKeyboard(Activity activity, String digits) throws InterruptedException {
        for (char digit : digits.toCharArray()) {
            View key = findKey(activity.getWindow().getDecorView(), String.valueOf(digit));
            if (key == null) {
                throw new AssertionError("no key " + digit + " on " + screen(activity));
            }
            key.performClick();
            idle();
            Thread.sleep(60);
        }
    }

    private static View findKey(View view, String label) {
        if (view.getId() == R.id.key_tv && label.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findKey(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Taps the confirm button of the dialog on screen.
     */
    static void confirmDialog() throws InterruptedException {
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /**
     * The text of the last toast, also when it shows its own view.
     */
    static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        }
        return String.join("", screen(toast.getView()));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The texts on the page, top to bottom.
     */
    static List<String> screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    static List<String> screen(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
