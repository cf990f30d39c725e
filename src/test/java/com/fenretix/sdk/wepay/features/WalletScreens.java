/*
 * Test helper that drives the wallet SDK's screens under Robolectric while seeding the local
 * wallet server directly over HTTPS. The given steps post JSON through call. call and
 * certificateOnAnotherDevice seal with the platform certificate that givenPassword downloads, so
 * givenPassword comes before card, face or second-device set-up. Screens live in stack, a list of
 * activity controllers with the host activity at the bottom. pump starts the activities the SDK
 * asked for, routes finished ones' results downward and idles the main looper. await repeats pump
 * until a condition holds, and evoke collects listener results in results.
 */
package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.LocalWallet.DEVICE;
import static com.fenretix.sdk.wepay.LocalWallet.ID_CARD;
import static com.fenretix.sdk.wepay.LocalWallet.MOBILE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.WalletServer;

/**
 * Drives the wallet's screens as a user would under Robolectric: the local servers, the manifest's providers, a host
 * activity, then each activity the SDK starts is run from its intent (a single-top start reaches the running one), and
 * a finished activity's result goes back to the one below it.
 */
final class WalletScreens {

    final LocalWallet wallet;
    final String walletId;
    final String merchant;
    final WalletServer server;
    /**
     * Controllers in start order; index 0 is the host added by the constructor, and pump's removal
     * loop stops at index 1, so it is never removed.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Lines reported to the evoke listeners, in arrival order; which fields a line holds depends
     * on the evoke overload used.
     */
    final List<String> results = new ArrayList<>();
    /**
     * Platform certificate bytes set by givenPassword; used to seal every call and to verify
     * unsealed replies.
     */
    private byte[] x509;
    /**
     * Issued by generateCert; while it is null, call seals with the public key only, and once set,
     * call seals both ways.
     */
    private byte[] pfx;

    WalletScreens() throws Exception {
        wallet = LocalWallet.start();
        walletId = wallet.walletId;
        merchant = wallet.merchantId;
        server = wallet.server;
        Application app = RuntimeEnvironment.getApplication();
        // Sets up the SDK's content provider only when none exists or the existing one is bound to
        // another Application, so a provider from an earlier test's application is not reused.
        if (WbxContext.getInstance() == null || WbxContext.getInstance().getApplicationContext() != app) {
            Robolectric.setupContentProvider(WbxContext.class);
        }
        // Granted in advance so screens that need the camera find the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Host activity at the bottom of the stack; the SDK's screens are stacked above it.
        stack.add(Robolectric.buildActivity(AppCompatActivity.class).setup());
    }

    String serverHost() throws Exception {
        // Resolves through the wallet's own resolver and takes the first address, so call connects
        // by IP rather than by name.
        return wallet.servers.resolve("webox.pay.example").get(0).getHostAddress();
    }

    /**
     * The wallet holds a pay password set earlier, and its owner has confirmed the wallet's agreements.
     */
    WalletScreens givenPassword(String digits) throws Exception {
        // The certificate comes back as MIME Base64 text; it must be stored before any call, since
        // call seals with x509.
        HttpURLConnection download = (HttpURLConnection) new URL(
                "https://webox.pay.example/merchant/cert/downloadPlatformCer/" + merchant).openConnection();
        x509 = Base64.getMimeDecoder().decode(new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Sent with public-key sealing only, because pfx is still null; its kaptchaId and the code
        // the stub server recorded for MOBILE then obtain the PFX.
        JSONObject sms = call("wallet/auth/authSms");
        JSONObject issued = call("wallet/cert/generateCert", "idCardNo", ID_CARD,
                "kaptchaId", sms.getString("kaptchaId"), "captcha", server.lastSmsCode(MOBILE));
        // From here on call seals both ways, so the password and agreement calls below take the
        // sealed path.
        pfx = Base64.getDecoder().decode(issued.getString("pfx"));
        call("wallet/password/setTradePassword", "payPassWord", wallet.password(digits));
        call("wallet/agreement/confirm", "agreementId", "serviceAgreement");
        call("wallet/agreement/confirm", "agreementId", "privacyPolicy");
        return this;
    }

    /**
     * This device's certificate, got with a one-time key; what the test set up through the server before goes
     * with the certificate it replaces.
     */
    WalletScreens givenCertificate() throws Exception {
        // Starts the SDK's automatic certificate check with a fresh one-time key from the server.
        evoke(server.createCertSecretKey(walletId), AuthType.AUTO_CHECK_CER);
        // Waits until the SDK has put some screen above the host.
        await("certificate", () -> !stack.get(stack.size() - 1).get().getClass().equals(AppCompatActivity.class));
        // the pages that follow the certificate (pay password set-up, agreements) are left
        for (int quiet = 0; quiet < 10; quiet++) {
            // Each round sleeps 100 ms and pumps; the loop ends only after a run of rounds in
            // which the stack size did not change.
            Thread.sleep(100);
            int before = stack.size();
            pump();
            if (stack.size() != before) {
                // A screen opening or closing restarts the count; after the loop's increment, nine
                // more quiet rounds, about 0.9 s, are then needed.
                quiet = 0;
            }
        }
        // Finishes pages from the top down to the host; each pump removes the finished page and
        // hands its result below.
        while (stack.size() > 1) {
            stack.get(stack.size() - 1).get().finish();
            pump();
        }
        return this;
    }

    /**
     * Another phone of the same wallet takes a certificate with a one-time key, talking to the server as the SDK does.
     */
    void certificateOnAnotherDevice(String deviceNo, String deviceDesc) throws Exception {
        // Same fields the SDK sends, but with the other phone's deviceNo and deviceDesc; sealed
        // with the platform certificate only, since no PFX is held for that phone.
        JSONObject body = new JSONObject().put("secretKey", server.createCertSecretKey(walletId))
                .put("deviceDesc", deviceDesc).put("osVersion", "android-35").put("walletId", walletId)
                .put("deviceNo", deviceNo).put("merchantId", merchant).put("version", "a-p-c-1.5.4").put("isRoot", false);
        Map<String, Object> sealed = EhkJNI.pubKeyEncrypt(x509, body.toString());
        HttpURLConnection call = (HttpURLConnection) new URL(
                "https://webox.pay.example/wallet/cert/generateCertBySecretKey").openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        // The header tells the server which sealing was used; false matches pubKeyEncrypt above,
        // as in call.
        call.setRequestProperty("needEncryption", "false");
        call.setRequestProperty("walletId", walletId);
        call.setRequestProperty("merchantId", merchant);
        try (OutputStream out = call.getOutputStream()) {
            out.write(((String) sealed.get("body")).getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the raw reply text is checked for SUCCESS; it is neither verified nor parsed.
        if (!answer.contains("SUCCESS")) {
            throw new AssertionError("no certificate for " + deviceNo + ": " + answer);
        }
    }

    /**
     * A debit card bound to the wallet earlier, with the code sent to the card's phone.
     */
    WalletScreens givenCard(String cardNumber, String phone) throws Exception {
        // requestId is derived from the card number, so card 1234 sends r1234 and each card gets
        // its own request id.
        JSONObject submitted = call("wallet/card/bindCardSubmit", "phoneNumber", phone, "bankCardNumber", cardNumber,
                "requestId", "r" + cardNumber, "allowCredit", false);
        // Confirms with the SMS code the stub server last issued to that phone.
        call("wallet/card/bindCardConfirm", "bindCardId", submitted.getString("bindCardId"),
                "kaptchaCode", server.lastSmsCode(phone));
        return this;
    }

    /**
     * Face payment switched on earlier (with a portrait taken then).
     */
    WalletScreens givenFacePay() throws Exception {
        // Sends a short fixed byte array, Base64-encoded, as the face photo.
        call("wallet/face/faceScanConfigOpen", "facePhoto", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4, 5, 6}));
        return this;
    }

    /**
     * fields alternate name and value, so call(p, "a", 1, "b", 2) puts a=1 and b=2; an odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private JSONObject call(String path, Object... fields) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        // Common fields go in after the caller's, so a caller's walletId, deviceNo, merchantId,
        // version or isRoot is overwritten.
        body.put("walletId", walletId).put("deviceNo", DEVICE).put("merchantId", merchant).put("version", "a-p-c-1.5.4")
                .put("isRoot", false);
        // Before a PFX exists, requests are sealed with the public key and replies checked with
        // verify; afterwards both directions use pfx and x509.
        boolean sealed = pfx != null;
        Map<String, Object> sent = sealed ? EhkJNI.bothEncrypt(pfx, x509, DEVICE, body.toString())
                : EhkJNI.pubKeyEncrypt(x509, body.toString());
        // Connects to the resolved IP instead of the host name.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + serverHost() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("needEncryption", String.valueOf(sealed));
        connection.setRequestProperty("walletId", walletId);
        connection.setRequestProperty("merchantId", merchant);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(((String) sent.get("body")).getBytes(StandardCharsets.UTF_8));
        }
        // A sealed reply carries its ciphertext in data and is opened with the secret_aes produced
        // when the request was sealed; an unsealed reply is verified whole.
        JSONObject raw = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> opened = sealed
                ? EhkJNI.decrypt(pfx, x509, DEVICE, (String) sent.get("secret_aes"), raw.getString("data"))
                : EhkJNI.verify(x509, raw.toString());
        // Both paths give the plaintext JSON under body.
        return new JSONObject((String) opened.get("body"));
    }

    /**
     * Records only results whose type equals the evoked type, as status and result joined by a
     * space; the other overload keeps every type.
     */
    void evoke(String token, AuthType type) {
        WalletPay.evoke(merchant, walletId, token, type, new OnEvokeResultListenerAdapter() {
            @Override
            public void onEvokeResult(AuthType authType, Status status, String result) {
                if (authType == type) {
                    results.add(status + " " + result);
                }
            }
        });
    }

    /**
     * Evokes the business; every result the SDK reports is kept with its type in front.
     */
    void evoke(AuthType type, String token) {
        // Parameters are in the order type then token, the reverse of the overload above, which is
        // how a caller picks the unfiltered listener.
        WalletPay.evoke(merchant, walletId, token, type, new OnEvokeResultListenerAdapter() {
            @Override
            public void onEvokeResult(AuthType authType, Status status, String desc) {
                results.add(authType + " " + status + " " + desc);
            }
        });
    }

    /**
     * The JVM gets its earlier Dns, proxy and trust back.
     */
    void stop() {
        wallet.stop();
    }

    Activity top() {
        // The last-started activity; it may already be finishing until pump removes it.
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top(Class<T> type) throws InterruptedException {
        // Pumps until the top is of that type, so the cast below holds.
        await(type.getSimpleName(), () -> type.isInstance(top()));
        return (T) top();
    }

    /**
     * The uppermost running activity of this type, also when the pages it started lie above it.
     */
    <T extends Activity> T running(Class<T> type) {
        // Scans from the top down, so the newest matching activity wins.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).get())) {
                return type.cast(stack.get(i).get());
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + onScreen());
    }

    /**
     * Runs what the app started, returns results of finished activities, and lets the main looper run.
     */
    void pump() {
        // Idles first so queued main-thread work can request starts before the started-activity
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component cannot be mapped to a class and is dropped.
            if (next.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ActivityController<? extends Activity> running = null;
            // Keeps the last matching controller that is not finishing, which is the uppermost
            // one.
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getClass() == type && !controller.get().isFinishing()) {
                    running = controller;
                }
            }
            int launchMode;
            try {
                launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                        .getActivityInfo(next.getComponent(), 0).launchMode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
            // singleTask or FLAG_ACTIVITY_CLEAR_TOP reuses any running instance; singleTop reuses
            // one only when it is on top. Every other case, singleInstance included, builds a new
            // activity.
            boolean reuse = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && running == stack.get(stack.size() - 1));
            if (running != null && reuse) {
                // Finishes everything above the reused activity; the removal loop below then drops
                // those pages and sends their results down.
                for (int i = stack.size() - 1; stack.get(i) != running; i--) {
                    stack.get(i).get().finish();
                }
                // Delivers the intent through onNewIntent, as Android does for a reused activity.
                running.newIntent(next);
            } else {
                // setup takes the new activity through create, start and resume with the intent it
                // was started with.
                stack.add(Robolectric.buildActivity(type, next).setup());
            }
            // Idles after each start so that an activity starting another at once queues it for
            // this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs from the top down to index 1; removing at i leaves lower indices valid for the rest
        // of the walk.
        for (int i = stack.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> finished = stack.get(i);
            if (finished.get().isFinishing()) {
                stack.remove(i);
                // Paused before the activity below receives the result, as Android pauses a
                // finishing activity first.
                finished.pause();
                Activity below = stack.get(i - 1).get();
                try {
                    // as on Android, an activity that is finishing itself gets no result
                    if (!below.isFinishing()) {
                        // The finished activity's start intent lets receiveResult match the
                        // request the activity below made.
                        shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
                                shadowOf(finished.get()).getResultIntent());
                    }
                } catch (RuntimeException notForResult) {
                    // started without a request code
                }
                // Completes the lifecycle, so the finished activity is destroyed.
                finished.stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Pumps until the condition holds (background threads and the local server answer in real time); fails after 15 s.
     */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15-second deadline is checked only after the condition, so a condition already true
        // returns after a single pump.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message lists the stack's classes and, for a FragmentActivity on top, its
                // fragments.
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + onScreen() + " " + (top() instanceof androidx.fragment.app.FragmentActivity ? ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().getFragments() : ""));
            }
            // A short sleep lets background threads and the server make progress between pumps.
            Thread.sleep(20);
        }
    }

    /**
     * Clicks handled through ViewX pass only some time after the view's last click, and their listeners are set by a
     * post to the main looper.
     */
    private List<String> onScreen() {
        // Simple class names from bottom to top, used in failure messages.
        List<String> names = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            names.add(controller.get().getClass().getSimpleName());
        }
        return names;
    }

    void click(View view) throws InterruptedException {
        pump();
        // Keys, meaning a view with id key_tv or one containing it, wait 60 ms; any other view
        // waits 520 ms. The pump before lets posted listeners get set.
        Thread.sleep(view.getId() == R.id.key_tv || view.findViewById(R.id.key_tv) != null ? 60 : 520);
        view.performClick();
        // Pumps afterwards so a screen the click starts is on the stack when click returns.
        pump();
    }

    /**
     * Types digits on the number keyboard shown by the activity.
     */
    void type(Activity activity, String digits) throws InterruptedException {
        for (char digit : digits.toCharArray()) {
            // Looks the key up again for each digit by its label, so the keys' positions on the
            // keyboard do not matter.
            View key = find(activity.getWindow().getDecorView(), String.valueOf(digit));
            if (key == null) {
                throw new AssertionError("no key " + digit + " on " + activity);
            }
            click(key);
        }
    }

    /**
     * Puts text into the activity's field.
     */
    void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        pump();
    }

    /**
     * Taps the confirm button of the dialog on screen.
     */
    void confirmDialog() throws InterruptedException {
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles framework and AppCompat alert dialogs; any other dialog type throws
        // ClassCastException at the cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        pump();
    }

    /**
     * The text of the last toast, also when it shows its own view.
     */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own view gives its visible texts joined with no separator.
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : String.join("", screen(toast.getView()));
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
        // Stops at any view that is not VISIBLE, so texts inside gone or invisible parents are
        // left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first with children in index order; that is the order of the returned
                // list.
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The view showing this text in the latest dialog, or null.
     */
    static View shownText(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is searched; otherwise the result is null.
        return dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
    }

    private static View findText(View view, String text) {
        // Needs an exact whole-text match and isShown, so a hidden copy of the text is passed
        // over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String label) {
        // Returns the parent of the matching key_tv label, which is the view type then clicks.
        if (view instanceof TextView && view.getId() == R.id.key_tv && label.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
