/*
 * Runs the app's jobs end to end under Robolectric, each test from a fresh launch of MainActivity.
 * The Dart side is played through the plugin dart() returns. Each test checks what native code
 * sends back with lastEvent, what it starts with startedForResult or launchStarted, and what
 * reaches the local merchant server. Work on background threads or over HTTP is waited for with
 * await, which idles the main looper until a condition holds. Results of started activities are
 * handed back by hand with receiveResult or returnResult.
 */
package com.eldemex.lifeshb;

import static com.eldemex.lifeshb.AppStart.await;
import static com.eldemex.lifeshb.AppStart.dart;
import static com.eldemex.lifeshb.AppStart.lastEvent;
import static com.eldemex.lifeshb.AppStart.returnResult;
import static com.eldemex.lifeshb.AppStart.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.sdk.wecash.WeCashWebActivity;
import com.fenretix.sdk.wecash.WecashOcrCameraActivity;
import com.fenretix.zxing.wrapper.android.CaptureActivity;
import com.fenretix.zxing.wrapper.encode.CodeCreator;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.MerchantServer;

/**
 * The app's jobs, each from the program's start (AppStart): the Flutter side played through the FlutterBoost
 * stand-in, pushes through the JPush stand-in, the merchant server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /**
     * Account phone sent with the WeCash route; the push alias is hashed from it together with the
     * registration ID.
     */
    private static final String PHONE = "13800138000";

    /**
     * Set again before every test; app is the application Robolectric created from the manifest,
     * cast to the app's own class.
     */
    private MainActivity main;
    private App app;
    private MerchantServer merchant;

    /**
     * Resets the statics a process starts with, starts or reuses the local servers, acquires the
     * manifest's providers and launches the launcher activity, then idles the main looper.
     */
    @Before
    public void start() throws Exception {
        main = AppStart.start();
        app = (App) RuntimeEnvironment.getApplication();
        merchant = AppStart.servers().getMerchant();
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values, as Dart sends arguments:
     * map("a", 1, "b", 2) gives {a=1, b=2}. A non-String key throws ClassCastException and an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Sends onEnvironment with the local merchant server's base URL, so native HTTP calls made
     * after it reach that server.
     */
    private void environment(String name) {
        dart().sendEventToNative("onEnvironment", map("baseUrl", merchant.getBaseUrl(), "envName", name));
    }

    /**
     * Flutter opens the WeCash cashier for an account; the page it starts is run.
     */
    private ActivityController<WeCashWebActivity> openWeCash(String url, String tokenId) {
        // The account travels nested under "account"; launchStarted fails unless the next started
        // activity is WeCashWebActivity, and runs that one to resumed.
        dart().pushNativeRoute("O2OViewController", map("url", url, "account", map("tokenId", tokenId, "phone", PHONE)));
        return AppStart.launchStarted(WeCashWebActivity.class);
    }

    /**
     * A 400 x 250 opaque blue PNG in the app's cache directory, a real image the upload path can
     * compress.
     */
    private File image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startSetsUpFlutterBoostAndMainHostsTheCachedEngine() throws Exception {
        // The application must be the instance Robolectric created, and exactly these five event
        // keys must be registered, in this order.
        assertSame(app, App.getApplication());
        assertEquals(Arrays.asList("terminalApp", "onEnvironment", "jumpTofeatchLocation", "jumpToScanPageMethod",
                "onSelectMediaImage"), AppStart.registeredEvents());
        // Main shows Flutter on the engine FlutterBoost caches, and is the activity FlutterBoost
        // treats as current.
        assertEquals(FlutterBoost.ENGINE_ID, main.getCachedEngineId());
        assertSame(main, FlutterBoost.instance().currentActivity());

        // Back is forwarded to Flutter once instead of finishing the activity.
        main.onBackPressed();
        assertEquals(1, dart().backPressesSentToFlutter());
        assertFalse(main.isFinishing());
    }

    @Test
    public void environmentEventIsCachedAndHandedToWeCash() {
        environment("uat");

        SharedPreferences cache = app.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        assertEquals(merchant.getBaseUrl(), cache.getString("baseUrl", null));
        // The key is spelled evnName in the cache, so a lookup under envName finds null.
        assertEquals("uat", cache.getString("evnName", null));
        assertEquals(merchant.getBaseUrl(), WeCashSDK.INSTANCE.getEnvironment().getBaseUrl());
        assertEquals("uat", WeCashSDK.INSTANCE.getEnvironment().getName());
    }

    /**
     * The environment comes from the CACHE preferences, not from an event, so the route works
     * before Flutter has sent onEnvironment in this run.
     */
    @Test
    public void weCashRouteRestoresTheCachedEnvironmentAndClosingItLogsOut() throws Exception {
        // cached by an onEnvironment event of an earlier run
        app.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", merchant.getBaseUrl()).putString("evnName", "pro").commit();
        String url = merchant.getBaseUrl() + "h5/cashier.html";

        ActivityController<WeCashWebActivity> page = openWeCash(url, "T-3");
        // The route's tokenId reaches WeCashSDK's account info, and the cached base URL becomes
        // its environment.
        assertEquals("T-3", WeCashSDK.INSTANCE.getAccountInfo().getString("tokenId"));
        assertEquals(merchant.getBaseUrl(), WeCashSDK.INSTANCE.getEnvironment().getBaseUrl());
        assertEquals(url, page.get().getUri().toString());

        // Destroying the page removes the token and tells Flutter with an O2OLogOut event.
        page.pause().stop().destroy();
        assertFalse(WeCashSDK.INSTANCE.getAccountInfo().has("tokenId"));
        assertNotNull(lastEvent("O2OLogOut"));
    }

    @Test
    public void flutterRouteOpensAContainerOnTheCachedEngineAndPopClosesIt() {
        // The container is started for a result from main and is built from that very intent, so
        // it gets the route's name and parameters.
        dart().pushFlutterRoute("orderDetail", "page-4", map("orderId", "42"));
        ShadowActivity.IntentForResult started = startedForResult(main);
        FlutterBoostActivity page = Robolectric.buildActivity(FlutterBoostActivity.class, started.intent).setup().get();
        assertEquals(FlutterBoost.ENGINE_ID, page.getCachedEngineId());
        assertEquals("orderDetail", page.getUrl());
        assertEquals("42", page.getUrlParams().get("orderId"));

        // Popping with the same name and page id finishes the container with RESULT_OK.
        dart().popRoute("orderDetail", "page-4", map("paid", true));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void weCashPageReportsThePushAliasAndReadiesSpeech() throws Exception {
        environment("pro");
        openWeCash(merchant.getBaseUrl() + "h5/index.html", "T-5");

        // The registration ID must not be empty, since the alias is hashed from it.
        String registrationId = JPushInterface.getRegistrationID(app);
        assertFalse(registrationId.isEmpty());
        // MD5 of the registration ID followed by the phone, as 32 upper-case hex digits; %032X
        // puts back the leading zeros the BigInteger drops, so a digest starting with byte 0x0A
        // gives a string starting "0A".
        String alias = String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest((registrationId + PHONE).getBytes())));
        // The report reaches the local server in real time, so the test waits for it before
        // reading it.
        await("the push token report", () -> merchant.getPushTokens().stream().anyMatch(t -> "T-5".equals(t.tokenId)));
        MerchantServer.PushToken report = merchant.getPushTokens().stream()
                .filter(t -> "T-5".equals(t.tokenId)).findFirst().get();
        assertEquals(registrationId, report.deviceToken);
        assertEquals(alias, report.alias);
        // The alias the app asked for, answered with code 0, must equal the reported one and be
        // the alias in force.
        assertEquals(alias, JPushInterface.answerAlias(app, 0).getAlias());
        assertEquals(alias, JPushInterface.aliasInForce(app));
        assertNotNull(App.geTTS());
    }

    @Test
    public void amountPushIsSpokenAndRetryableAliasFailureRetries() throws Exception {
        environment("pro");
        openWeCash(merchant.getBaseUrl() + "h5/index.html", "T-6");
        // Waits for the token report to finish before anything is pushed.
        await("the push token report", JPushReportData::isFinished);

        CustomMessage plain = new CustomMessage();
        plain.messageId = "m-1";
        plain.message = "欢迎使用";
        plain.extra = "{}";
        // The plain message has no amount in its extra; the exact list below shows it is not
        // spoken.
        JPushInterface.pushCustomMessage(app, plain);
        CustomMessage paid = new CustomMessage();
        paid.messageId = "m-2";
        paid.message = "到账12.50元";
        paid.extra = "{\"amount\":12.5}";
        JPushInterface.pushCustomMessage(app, paid);
        // Speech is asked for off the test thread, so the test waits until the text shows up.
        await("the amount spoken", () -> shadowOf(App.geTTS()).getSpokenTextList().contains("到账12.50元"));
        assertEquals(List.of("到账12.50元"), shadowOf(App.geTTS()).getSpokenTextList());

        // 6002: timed out; the receiver sets the alias again a second later
        String alias = JPushInterface.answerAlias(app, 6002).getAlias();
        // The main looper runs the failure's handling, then the sub looper is moved on one second
        // so the delayed retry fires.
        AppStart.idle();
        shadowOf(App.getSubLooper()).idleFor(Duration.ofSeconds(1));
        // Until the retry has asked again, answering throws IllegalStateException, which is read
        // here as not yet.
        await("the alias set again", () -> {
            try {
                return alias.equals(JPushInterface.answerAlias(app, 0).getAlias());
            } catch (IllegalStateException notYet) {
                return false;
            }
        });
        assertEquals(alias, JPushInterface.aliasInForce(app));
    }

    @Test
    public void locationEventSendsOneFixOrAnError() throws Exception {
        // Both location permissions are granted and a GPS fix is placed as the last known
        // location, which the listener reports.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Each request is answered with one event; waiting for two events in all shows the second
        // request was answered once.
        dart().sendEventToNative("jumpTofeatchLocation", map("requestId", "r-7"));
        await("the fix", () -> lastEvent(LocationEventListener.KEY) != null);
        Map<String, Object> sent = lastEvent(LocationEventListener.KEY);
        assertEquals(false, sent.get("hasError"));
        // A tolerance of 1e-9 degrees allows for rounding while still telling apart any real
        // change of position.
        assertEquals(121.4737, (double) sent.get("longitude"), 1e-9);
        assertEquals(31.2304, (double) sent.get("latitude"), 1e-9);

        // With no last known fix the same request must answer with an error instead of
        // coordinates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        dart().sendEventToNative("jumpTofeatchLocation", map("requestId", "r-7b"));
        await("the error", () -> dart().eventsSentToFlutter().size() == 2);
        assertEquals(true, lastEvent(LocationEventListener.KEY).get("hasError"));
    }

    @Test
    public void scanEventAndRouteSendTheScannedTextOrACancel() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A 300 px QR code of this text is drawn with CodeCreator and saved, to be picked from the
        // album.
        String text = "https://pay.example/qr?code=2869512345";
        File qr = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(qr)) {
            CodeCreator.createQRCode(text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        dart().sendEventToNative(QrScanEventListener.KEY, map("requestId", "r-8", "isShowAlbum", true));
        ShadowActivity.IntentForResult scan = startedForResult(main);
        // The scan screen must be started for a result under the listener's request code, or main
        // would not route the result back.
        assertEquals(QrScanEventListener.REQUEST_CODE, scan.requestCode);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The album pick is played by handing the PNG's file Uri back to the scanner, which reads
        // the code from it; returnResult passes the scanner's result on to main.
        scanner.findViewById(R.id.zxing_wrapper_album).performClick();
        ShadowActivity.IntentForResult album = startedForResult(scanner);
        shadowOf(scanner).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr)));
        returnResult(main, scan.intent, scanner);
        assertEquals(false, lastEvent(QrScanEventListener.KEY).get("hasError"));
        assertEquals(text, lastEvent(QrScanEventListener.KEY).get("code"));

        // The route form with no arguments; pressing back leaves without a code, which reaches
        // Flutter as an error.
        dart().pushNativeRoute(QrScanEventListener.KEY, map());
        ShadowActivity.IntentForResult routed = startedForResult(main);
        CaptureActivity left = Robolectric.buildActivity(CaptureActivity.class, routed.intent).setup().get();
        left.onBackPressed();
        returnResult(main, routed.intent, left);
        assertEquals(true, lastEvent(QrScanEventListener.KEY).get("hasError"));
    }

    @Test
    public void ocrPhotoIsUploadedAndEveryAnswerCarriesTheCallersKeys() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, PermissionGroup.storage());
        environment("pro");
        File photo = image("portrait_face.png");

        // the ID card's portrait side through the OCR camera, played by its result
        dart().sendEventToNative(PictureSelectorEventListener.KEY, map("pictureSelectType", 1, "ocrFlag", 1, "requestId", "r-9"));
        ShadowActivity.IntentForResult ocr = startedForResult(main);
        // pictureSelectType 1 with ocrFlag 1 opens the OCR camera, whose result carries the photo
        // path under the portrait-face extra.
        assertEquals(WecashOcrCameraActivity.class.getName(), ocr.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(ocr.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_OCR_PORTRAIT_FACE_PATH", photo.getPath()));
        await("the upload answer", () -> lastEvent(PictureSelectorEventListener.KEY) != null);
        Map<String, Object> sent = lastEvent(PictureSelectorEventListener.KEY);
        // front is true for the portrait side.
        assertEquals(true, sent.get("front"));
        assertEquals(false, sent.get("hasError"));
        // The newest upload on the server is the one this request made, and the url sent to
        // Flutter ends with the id the server gave it.
        MerchantServer.Upload upload = merchant.getUploads().get(merchant.getUploads().size() - 1);
        assertEquals("portrait_face.png", upload.fileName);
        assertEquals(merchant.getBaseUrl() + "merchant/commons/img/" + upload.id, ((Map<?, ?>) sent.get("data")).get("url"));

        // the emblem side, but the file is no image: the compression error still carries the caller's key
        File notAnImage = new File(app.getCacheDir(), "emblem.png");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes());
        }
        // ocrFlag 2 is the emblem side, read from the emblem extra; this request has no requestId,
        // so only the side is checked.
        dart().sendEventToNative(PictureSelectorEventListener.KEY, map("pictureSelectType", 1, "ocrFlag", 2));
        ShadowActivity.IntentForResult emblem = startedForResult(main);
        shadowOf(main).receiveResult(emblem.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_OCR_NATIONAL_EMBLEM_PATH", notAnImage.getPath()));
        // Compressing a file that is not an image fails, and that failure is what reaches Flutter.
        await("the compression error", () -> "压缩图片出现错误1".equals(lastEvent(PictureSelectorEventListener.KEY).get("errorMsg")));
        assertEquals(false, lastEvent(PictureSelectorEventListener.KEY).get("front"));

        // pictureSelectType 2 as a route; a cancelled result is answered right away, so no await
        // is needed.
        dart().pushNativeRoute(PictureSelectorEventListener.KEY, map("pictureSelectType", 2));
        ShadowActivity.IntentForResult pick = startedForResult(main);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消", lastEvent(PictureSelectorEventListener.KEY).get("errorMsg"));
    }

    @Test
    public void terminalAppFinishesEveryActivityAndEndsTheProcess() {
        // A Flutter container is opened so that there is an activity besides main to finish.
        dart().pushFlutterRoute("settings", "page-10", map());
        FlutterBoostActivity page = Robolectric.buildActivity(FlutterBoostActivity.class,
                startedForResult(main).intent).setup().get();

        // One event must finish both activities and kill this process's pid.
        dart().sendEventToNative("terminalApp", map());
        assertTrue(page.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
