/*
 * Tests the WeCash web container the way a host app uses it. open() calls openWecashPage from a
 * plain resumed host activity, takes the intent that call started and builds a WeCashWebActivity
 * from it. Tests then fetch the bridge objects the page registered on its WebView and call them
 * directly, as page script would. RecordingWebView records every loadUrl, so js() and called() can
 * find the javascript: calls sent back to the page, and answer() delivers results to activities
 * the page started for a result. setUp rebuilds per-process state, and tearDown resets the SDK
 * environments, the account and the wallet pair.
 */
package com.fenretix.sdk.wecash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenretix.pictureselector.PictureBean;
import com.fenretix.pictureselector.PictureSelectActivity;
import com.fenretix.zxing.wrapper.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WeCash page jobs, each started as the host starts it (WeCashSDK.openWecashPage) and driven by
 * calling the bridge objects the page registers, as the page's JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeCashWebJobsTest.RecordingWebView.class)
@SuppressWarnings("unchecked")
public class WeCashWebJobsTest {

    /** Keeps every address a WebView is sent, so calls to the page can be read in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each WebView and each test, which is why setUp clears it.
         * Copy-on-write iterators work on a snapshot, so js() can loop over the list while loadUrl
         * adds to it.
         */
        static final List<String> LOADED = new CopyOnWriteArrayList<>();

        /**
         * Robolectric sends every WebView.loadUrl(String) here. Calling super keeps
         * ShadowWebView's own record of the last URL for other shadow queries.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Appends in call order, so the first entry is the page's start address and later
            // entries are the javascript: callbacks.
            LOADED.add(url);
            super.loadUrl(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and stop the host screen on its own, apart from the page over it.
     */
    private ActivityController<Activity> hostController;
    private Activity host;
    /**
     * Each open() overwrites this, page and web, so they always refer to the most recently opened
     * page; earlier pages are not destroyed here.
     */
    private ActivityController<WeCashWebActivity> controller;
    private WeCashWebActivity page;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // a device has an ANDROID_ID (the wallet's device number); Robolectric starts without one
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a new process: no activity started yet, and the manifest's providers created as at process start
        java.lang.reflect.Field count = com.fenretix.sdk.wecash.app.WeCashActivityLifecycleProvider.class.getDeclaredField("sAppBackgroundDelegate");
        // The field is private, hence the reflection. Setting its Delegates counter to 0 means no
        // activity counts as started, which the background and foreground events checked in
        // backKeyClosesOnlyWhenThePageSaysTrueAndAppEventsReachThePage depend on.
        count.setAccessible(true);
        ((com.fenretix.utils.property.Delegates<Integer>) count.get(null)).setValue(0);
        // Acquires and closes a client for each provider authority declared in the app's manifest,
        // as setUp's comment requires.
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // Grants these up front so each bridge goes straight on without a dialog. For example,
        // tel: leads to ACTION_CALL and the location bridge reports GRANT.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the host through create, start and resume, so it stands in for the host
        // app's visible screen.
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        // Drops calls recorded by earlier tests, so js() and called() only see this test's
        // traffic.
        RecordingWebView.LOADED.clear();
    }

    @After
    public void tearDown() {
        // the next test's process starts with the default environments and no wallet
        WeCashSDK.INSTANCE.cleanAccount();
        // Also undoes the custom Environment objects the tests install.
        WeCashSDK.INSTANCE.setEnvironment(null);
        // Needed because setting WeCash's environment to one named "uat" also moves the wallet SDK
        // to UAT, as sdkStateKeepsAccountAndPerAccountStorage asserts.
        com.fenretix.sdk.wepay.WbxSdkConstants.INSTANCE.setEnvironment(com.fenretix.sdk.wepay.WbxSdkConstants.Environment.PRO);
        com.fenretix.sdk.wepay.kernel.biz.CommonUtils.getKeyStorage().setWallet(com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO.NULLABLE);
    }

    /**
     * Robolectric does not launch activities on its own. The intent openWecashPage started is
     * taken from the host's queue and built with a full create, start and resume lifecycle.
     */
    private void open(String uri) {
        WeCashSDK.INSTANCE.openWecashPage(host, Uri.parse(uri));
        // Pops the intent, so a second open() reads only the next launch.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(WeCashWebActivity.class, intent).setup();
        page = controller.get();
        // This WebView's shadow holds the registered bridges and the WebView and Chrome clients
        // the tests call.
        web = page.findViewById(R.id.webView);
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // Returns the object added with addJavascriptInterface under name. The cast is unchecked,
        // so a wrong T only fails with ClassCastException at the caller's assignment.
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    /** Runs the main looper until a page is sent a call to fn; returns the last such call. */
    private static String js(String fn) {
        // Gives up after 15 s. Meanwhile the loop alternates draining the main looper with short
        // sleeps, so callbacks posted from background work get a chance to arrive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks queued on the main looper, which is where posted loadUrl callbacks
            // happen.
            shadowOf(Looper.getMainLooper()).idle();
            String found = null;
            // Keeps the last match, so the newest of repeated calls is returned. The "(" in the
            // prefix stops fn "onPage" from matching "onPageCallbackResult".
            for (String url : RecordingWebView.LOADED) {
                if (url.startsWith("javascript:" + fn + "(")) found = url;
            }
            if (found != null) return found;
            // fail throws AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > end) {
                fail("no call to " + fn + " in " + RecordingWebView.LOADED);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A single idle pass with no waiting. A false result only covers work already posted, and a
     * true can come from any call earlier in the test, because LOADED is cleared only in setUp or
     * explicitly.
     */
    private static boolean called(String fn) {
        shadowOf(Looper.getMainLooper()).idle();
        for (String url : RecordingWebView.LOADED) {
            if (url.startsWith("javascript:" + fn + "(")) return true;
        }
        return false;
    }

    /** Answers the activity the page started last with the given result. */
    private Intent answer(int resultCode, Intent data) {
        // Pops the oldest launch the page started for a result. receiveResult then matches that
        // intent's request code and calls the page's onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(page).receiveResult(started.intent, resultCode, data);
        // Returned so the caller can assert which activity the page launched.
        return started.intent;
    }

    /**
     * A minimal request for shouldOverrideUrlLoading. It describes a main-frame GET with a user
     * gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void sdkStateKeepsAccountAndPerAccountStorage() throws Exception {
        // Nothing has to answer at port 9, because the shadow WebView only records the address and
        // fetches nothing.
        WeCashSDK.INSTANCE.setEnvironment(new Environment() {
            public String getName() { return "uat"; }
            public String getBaseUrl() { return "http://127.0.0.1:9/"; }
        });
        assertEquals("http://127.0.0.1:9/", WeCashSDK.INSTANCE.getEnvironment().getBaseUrl());
        // Setting WeCash's environment named "uat" also switched the wallet SDK to UAT.
        assertEquals(com.fenretix.sdk.wepay.WbxSdkConstants.Environment.UAT,
                com.fenretix.sdk.wepay.WbxSdkConstants.INSTANCE.getEnvironment());

        // Both accounts share this phone number but differ in name, which shows storage follows
        // the phone and not the whole account JSON.
        WeCashSDK.INSTANCE.setAccountInfo(new JSONObject("{\"phone\":\"13800000001\",\"name\":\"a\"}"));
        open("http://127.0.0.1:9/home");
        PlatformServiceJsImpl platform = bridge("ANPlatform");
        assertEquals("a", new JSONObject(platform.getAccountInfo()).getString("name"));
        platform.setStorage("{\"k\":1}");
        assertEquals(1, new JSONObject(platform.getStorage()).getInt("k"));

        // Phone 13800000002 has no stored data, so storage reads back as the empty object "{}".
        WeCashSDK.INSTANCE.setAccountInfo(new JSONObject("{\"phone\":\"13800000002\"}"));
        assertEquals("{}", platform.getStorage());
        // after the account is cleaned there is no account to keep storage for
        WeCashSDK.INSTANCE.cleanAccount();
        assertEquals("{}", platform.getAccountInfo());
        assertEquals("{}", platform.getStorage());
        // Back on phone 13800000001 without a name, the stored {"k":1} returns. Storage outlived
        // the switch and the cleanAccount call.
        WeCashSDK.INSTANCE.setAccountInfo(new JSONObject("{\"phone\":\"13800000001\"}"));
        assertEquals(1, new JSONObject(platform.getStorage()).getInt("k"));
    }

    @Test
    public void pageContainerDialsAlertsConfirmsTitlesAndScans() {
        open("http://127.0.0.1:9/home");
        // The first recorded load is the page's own start address.
        assertEquals("http://127.0.0.1:9/home", RecordingWebView.LOADED.get(0));

        // Returning true means the client handled tel: itself rather than loading it. Because
        // CALL_PHONE was granted in setUp, the handling is a direct ACTION_CALL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:10086")));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // An array, so the lambda at 374 can write the answer.
        final String[] answered = new String[1];
        // The alert is handled by showing a toast rather than a dialog. The JsResult receiver is a
        // no-op because an alert needs no answer.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://127.0.0.1:9/home", "saved", new JsResult(result -> { })));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom view, so its text is read from tv_text instead of ShadowToast's
        // text.
        assertEquals("saved", ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                .findViewById(com.fenretix.utils.R.id.tv_text)).getText().toString());

        JsResult.ResultReceiver receiver = result -> answered[0] = result.getResult() ? "confirm" : "cancel";
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://127.0.0.1:9/home", "sure?", new JsResult(receiver));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handler run, and that handler confirms the JsResult.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirm", answered[0]);

        // On page finish, the toolbar shows whatever title the WebView reports.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/home");
        assertEquals(web.getTitle(), ((TextView) page.findViewById(R.id.wecash_toolbar_name)).getText().toString());

        // a wecash scan address opens the scanner; a scanned address on the WeCash server opens as a
        // page of its own, any other is refused
        WeCashSDK.INSTANCE.setEnvironment(new Environment() {
            // The scan check depends on this base: a scanned address is accepted only on the
            // WeCash server it names.
            public String getName() { return "pro"; }
            public String getBaseUrl() { return "http://127.0.0.1:9/"; }
        });
        open("wecash://app/scan");
        // The scanner returns the scanned text in codedContent.
        Intent scan = answer(Activity.RESULT_OK, new Intent().putExtra("codedContent", "http://127.0.0.1:9/scanned"));
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Intent next = shadowOf(page).getNextStartedActivity();
        // The accepted address is passed to a new page as KEY_REQUEST_URI, and the scanning page
        // finishes.
        assertEquals(Uri.parse("http://127.0.0.1:9/scanned"), next.getParcelableExtra(WebJSInterface.KEY_REQUEST_URI));
        assertTrue(page.isFinishing());
        // Replaces page and controller with a fresh scanning page.
        open("wecash://app/scan");
        answer(Activity.RESULT_OK, new Intent().putExtra("codedContent", "http://other.example/scanned"));
        // the scanner stays the last page started
        assertEquals(CaptureActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void systemUiBridgeSetsStatusBarAndReportsInsets() throws Exception {
        open("http://127.0.0.1:9/home");
        // Besides setting the status bar, this bridge reports the screen insets the test checks.
        SystemUiServiceJsImpl sysui = bridge("ANSysui");
        sysui.setSystemUIBackground("#FF0000");
        sysui.setSystemUITextStyle(SystemUiServiceJsImpl.OverlayStyle.LIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        // "#FF0000" becomes the opaque ARGB value 0xFFFF0000.
        assertEquals(0xFFFF0000, page.getWindow().getStatusBarColor());
        // a page without a colour leaves the status bar as it is
        sysui.setSystemUIBackground("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, page.getWindow().getStatusBarColor());
        // LIGHT set the light-status-bar flag, and the empty colour left that flag set as well.
        assertTrue((page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // Only the presence of top and bottom keys is checked, not their values.
        JSONObject safe = new JSONObject(sysui.getSafeArea());
        assertTrue(safe.has("top") && safe.has("bottom"));
        assertTrue(sysui.getNavigationBarHeight() > 0);
    }

    @Test
    public void pageStackOpensChildAndHearsItsResult() {
        open("http://127.0.0.1:9/home");
        PageStackServiceJsImpl stack = bridge("ANPageStack");
        // Request code 12 and params "p". The params travel to the child as KEY_REQUEST_PARAMS.
        stack.startNewPage("http://127.0.0.1:9/child", 12, "p");
        // Peek rather than pop, so answer() at 432 can still take this launch from the queue.
        Intent childIntent = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertEquals("p", childIntent.getStringExtra(WebJSInterface.KEY_REQUEST_PARAMS));

        // The child is a separate WeCashWebActivity with its own WebView and bridges.
        WeCashWebActivity child = Robolectric.buildActivity(WeCashWebActivity.class, childIntent).setup().get();
        WebView childWeb = child.findViewById(R.id.webView);
        ((PageStackServiceJsImpl) shadowOf(childWeb).getJavascriptInterface("ANPageStack")).finishPage(7, "r%");
        // finishPage(7, "r%") sets result code 7 with data "r%" and finishes the child.
        assertTrue(child.isFinishing());
        // Hands the child's result code and data back to the parent, as Android would on the
        // child's finish.
        answer(shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals("javascript:onPageCallbackResult('12','7',\"r\\u0025\")", js("onPageCallbackResult"));
        // the child's result is the page stack's, not a cancelled picture
        assertFalse(called("onSelectPictureCallbackResultOfUri"));

        stack.disabledScreenShot();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Clears FLAG_SECURE again, so the page can be captured once more.
        stack.recoveryScreenShot();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void backKeyClosesOnlyWhenThePageSaysTrueAndAppEventsReachThePage() {
        open("http://127.0.0.1:9/home");
        // Back does not close the page. It asks the page through evaluateJavascript and waits for
        // the value.
        page.onBackPressed();
        assertEquals("javascript:onFinishPageCallback()", shadowOf(web).getLastEvaluatedJavascript());
        // Any answer other than "true" keeps the page open, including "null".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(page.isFinishing());
        page.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(page.isFinishing());
        // Destroys the first page, so only the host and the next page are alive for the background
        // check.
        controller.pause().stop().destroy();

        open("http://127.0.0.1:9/home");
        // the host's screen is under the page; the app goes to the background when the page stops too
        hostController.pause().stop();
        // The page is still started, so the app has not gone to the background.
        assertFalse(called("onAppBackground"));
        controller.pause().stop();
        // With the host and the page both stopped, the page hears onAppBackground.
        assertTrue(called("onAppBackground"));
        // Restarting the page brings the app back, which sends onAppForeground.
        controller.start();
        assertTrue(called("onAppForeground"));
    }

    @Test
    public void locationBridgeSendsTheFixOrAnError() throws Exception {
        open("http://127.0.0.1:9/home");
        LocationServiceJsImpl location = bridge("ANLocation");
        // The permission answer carries request code 5 back, with GRANT because setUp granted
        // location.
        location.startFetchLocation(5);
        JSONObject permission = new JSONObject(arg(js("onPermissionRequestCallback")));
        assertEquals("GRANT", permission.getString("result"));
        assertEquals(5, permission.getInt("requestCode"));
        // No location has been supplied yet, so the result reports hasError true.
        JSONObject noFix = new JSONObject(arg(js("onLocationCallbackResult")));
        assertTrue(noFix.getBoolean("hasError"));

        // Without this, js() would at once find the earlier error callback instead of waiting for
        // the new one.
        RecordingWebView.LOADED.clear();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // Becomes the fix the next request reports, with these coordinates.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        location.startFetchLocation(6);
        JSONObject answer = new JSONObject(arg(js("onLocationCallbackResult")));
        assertFalse(answer.getBoolean("hasError"));
        // Checked with a 1e-9 tolerance, because the coordinates pass through JSON as doubles.
        assertEquals(121.47, answer.getDouble("longitude"), 1e-9);
        assertEquals(31.23, answer.getDouble("latitude"), 1e-9);
    }

    /** The argument of a one-argument call javascript:fn(arg). */
    private static String arg(String call) {
        // Cuts from the first "(" to the last ")", so brackets and quotes inside the argument
        // stay. For example, javascript:f('a(b)') gives 'a(b)'.
        return call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
    }

    @Test
    public void peripheralScansAndUploadsTheOcrPhotoToTheMerchantServer() throws Exception {
        List<byte[]> uploads = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which base reads back at 512.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/merchant/commons/uploadImg", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            uploads.add(body);
            byte[] reply = ("{\"hasError\":false,\"errorCode\":\"\",\"errorMsg\":\"\",\"data\":{\"url\":\"http://127.0.0.1/img/"
                    + uploads.size() + ".jpg\"}}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Sends the exact length before the body, so the client reads a fixed-length reply.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Points the SDK at this server, so the OCR photo upload is received by the handler
            // above.
            WeCashSDK.INSTANCE.setEnvironment(new Environment() {
                public String getName() { return "pro"; }
                public String getBaseUrl() { return base; }
            });
            open(base + "home");
            PeripheralServiceJsImpl peripheral = bridge("ANPeripheral");

            // Request code 1; the options ask for a beep.
            peripheral.openScanCamera(1, "{\"isPlayBeep\":true}");
            Intent scan = answer(Activity.RESULT_OK, new Intent().putExtra("codedContent", "it's"));
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            // The apostrophe in "it's" arrives as \' inside the single-quoted literal.
            assertEquals("javascript:onScanCameraCallbackResult('it\\'s')", js("onScanCameraCallbackResult"));

            // A real JPEG file is written, because the upload sends the file at this path.
            File photo = new File(app.getCacheDir(), "face.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            peripheral.selectPictureByOCR(2, 1, 1);
            // The OCR camera returns the photo path under the portrait-face key.
            Intent camera = answer(Activity.RESULT_OK, new Intent().putExtra(WecashOcrCameraActivity.KEY_OCR_PORTRAIT_FACE_PATH, photo.getPath()));
            assertEquals(WecashOcrCameraActivity.class.getName(), camera.getComponent().getClassName());
            // The callback argument is a single-quoted JS literal holding JSON, hence unquote
            // before parsing.
            JSONObject result = new JSONObject(unquote(arg(js("onSelectPictureCallbackResultOfUri"))));
            assertFalse(result.getBoolean("hasError"));
            assertEquals("http://127.0.0.1/img/1.jpg", result.getString("url"));
            assertEquals(1, uploads.size());
            // ISO-8859-1 maps every byte to one char, so the multipart filename header can be
            // searched in binary data.
            assertTrue(new String(uploads.get(0), "ISO-8859-1").contains("filename=\"face.jpg\""));

            // the OCR sheet's album pick for the bank card's sign side comes back under that side's key
            peripheral.selectPictureByOCR(3, 0, 4);
            // Built by hand because Robolectric only queues the launch. The sheet is a
            // WecashPictureSelectActivity.
            ShadowActivity.IntentForResult sheet = shadowOf(page).getNextStartedActivityForResult();
            WecashPictureSelectActivity select = Robolectric.buildActivity(WecashPictureSelectActivity.class, sheet.intent).setup().get();
            // Delivers an album pick, a PictureBean with the photo path, straight to the sheet.
            select.onActivityResult(21, Activity.RESULT_OK, new Intent().putExtra("picture_result", new PictureBean(true, photo.getPath(), null)));
            assertEquals(photo.getPath(), shadowOf(select).getResultIntent().getStringExtra(WecashOcrCameraActivity.KEY_OCR_BANK_CARD_SIGN_PATH));
        } finally {
            // Stops at once, without waiting for open exchanges, whether or not the test failed.
            server.stop(0);
        }
    }

    /**
     * Reads until read returns -1, growing the output for bodies of any size.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** What the page reads from a single-quoted JS string literal. */
    private static String unquote(String literal) {
        // Drops the first and last characters, meaning the surrounding quotes; the input must
        // therefore be at least two characters long.
        String body = literal.substring(1, literal.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // A backslash and the next char become one char: n gives a newline, r a carriage
            // return, any other char stands for itself. So 'it\'s' gives it's, and a trailing lone
            // backslash is kept.
            if (c == '\\' && i + 1 < body.length()) {
                char n = body.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Test
    public void platformBridgeServesThePage() throws Exception {
        open("http://127.0.0.1:9/home");
        PlatformServiceJsImpl platform = bridge("ANPlatform");

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/doc"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Without a resolvable handler for the VIEW intent, openBrowser would find no browser to
        // offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(platform.openBrowser("http://127.0.0.1:9/doc"));
        // The page is not handed to the browser directly. It goes through a chooser built around
        // the VIEW intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).getNextStartedActivity().getAction());

        assertTrue(platform.getBroadcastStatus());
        JSONObject size = new JSONObject(platform.getScreenSize());
        assertTrue(size.getInt("width") > 0 && size.getInt("height") > 0);

        File saved = new File(app.getCacheDir(), "saved.png");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Request code 3. The PNG arrives as a base64 data URL and is written to the given path.
        platform.saveImage(3, saved.getPath(), "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP));
        // The result is sent as a backtick template literal.
        assertEquals("javascript:onSaveImageResultCallback(`true`)", js("onSaveImageResultCallback"));
        assertTrue(saved.length() > 0);

        // a file input gets nothing at once; the picked picture is sent to the page as base64
        final Uri[][] chosen = {new Uri[0]};
        // Returning true means the page container handled the file input.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
        // chosen[0] started as an empty array, so null here shows the callback was called at once
        // with null.
        assertEquals(null, chosen[0]);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picture picker's result replaces that empty answer.
        Intent picker = answer(Activity.RESULT_OK, new Intent().putExtra("picture_result", new PictureBean(true, picked.getPath(), null)));
        assertEquals(PictureSelectActivity.class.getName(), picker.getComponent().getClassName());
        // arg keeps the quotes, so one character is stripped from each end before decoding.
        String b64 = arg(js("onSelectPictureCallbackResultOfBase64"));
        assertTrue(android.util.Base64.decode(b64.substring(1, b64.length() - 1), android.util.Base64.NO_WRAP).length > 0);

        // a page asking for the camera is granted it when the app holds the camera permission
        final String[] decided = new String[1];
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.1:9/"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { decided[0] = "grant " + resources[0]; }
            public void deny() { decided[0] = "deny"; }
        });
        // Runs any posted grant before the decision is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the requested video resource is granted, because the app holds CAMERA.
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, decided[0]);
    }

    @Test
    public void unionPayAnswerReachesThePageAsItsOwnResult() {
        open("http://127.0.0.1:9/home");
        UnionPayServiceJsImpl unionPay = bridge("ANUnionPay");
        unionPay.unionPay("TN0001");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The pay activity is built from the page's launch intent. Its result is read without any
        // interaction and handed back unchanged.
        Activity payApp = Robolectric.buildActivity(y.i.z.h.i.f.u.b.j.lifeshb.e90.PayActivity.class, started.intent).setup().get();
        shadowOf(page).receiveResult(started.intent, shadowOf(payApp).getResultCode(), shadowOf(payApp).getResultIntent());
        // That untouched result reaches the page as `cancel` through the union-pay callback.
        assertEquals("javascript:onUnionPayResultCallback(`cancel`)", js("onUnionPayResultCallback"));
        // Checks the result did not end up in the picture callback.
        assertFalse(called("onSelectPictureCallbackResultOfUri"));
    }

    @Test
    public void walletBridgeReportsTheEvokeResultAndDeletesTheCertificate() throws Exception {
        // Always stopped in the finally block, even when an assertion fails.
        com.fenretix.sdk.wepay.LocalWallet wallet = com.fenretix.sdk.wepay.LocalWallet.start();
        try {
            // a wallet with this device's certificate, a pay password and its agreements confirmed
            wallet.installCert();
            // Sets a trade password and confirms both agreements first, as the comment above
            // requires.
            com.fenretix.sdk.wepay.network.WePayApi api = new com.fenretix.sdk.wepay.network.WePayApi(WeCashWebJobsTest.class);
            java.util.concurrent.atomic.AtomicReference<Object> set = new java.util.concurrent.atomic.AtomicReference<>();
            // Passes set::set as both callbacks, so set holds whatever the call returned;
            // answer(set) is then called with it.
            api.setTradePassword(com.fenretix.sdk.wepay.domain.bo.PasswordBO.setupPassword(wallet.password("135790")), set::set, set::set);
            com.fenretix.sdk.wepay.LocalWallet.answer(set);
            // Each agreement is confirmed the same way, one call and one answer.
            for (String agreement : new String[]{"serviceAgreement", "privacyPolicy"}) {
                java.util.concurrent.atomic.AtomicReference<Object> confirmed = new java.util.concurrent.atomic.AtomicReference<>();
                api.agreementConfirm(new com.fenretix.sdk.wepay.domain.bo.AgreementConfirmBO(agreement), confirmed::set, confirmed::set);
                com.fenretix.sdk.wepay.LocalWallet.answer(confirmed);
            }
            open("http://127.0.0.1:9/home");
            WeboxPayServiceJsImpl wbx = bridge("ANWbxPay");
            // Only checks that a version string is returned.
            assertFalse(wbx.getSdkVersion().isEmpty());

            // a business that needs a token, evoked without one: the wallet's answer reaches the page
            wbx.evoke(wallet.merchantId, wallet.walletId, "", "RECHARGE");
            // The result is a single-quoted JS literal holding JSON.
            JSONObject result = new JSONObject(unquote(arg(js("onEvokeCallbackResult"))));
            assertEquals("FAIL", result.getString("status"));
            assertEquals("RECHARGE", result.getString("authType"));
            // The failure cause names the missing token.
            assertTrue(result.getString("cause").contains("token"));

            // with the server's token the security settings open (their SUCCESS is not the page's result);
            // leaving them ends the business, and the page hears it as a JS string it can parse back
            RecordingWebView.LOADED.clear();
            // The server makes a client token for ACCESS_SAFETY and this wallet.
            wbx.evoke(wallet.merchantId, wallet.walletId,
                    wallet.server.createClientToken("ACCESS_SAFETY", null, wallet.walletId), "ACCESS_SAFETY");
            Intent[] settings = new Intent[1];
            // Polls the application's queue, because this launch comes from the wallet SDK rather
            // than from the page.
            com.fenretix.sdk.wepay.LocalWallet.await("security settings",
                    () -> (settings[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity.class.getName(),
                    settings[0].getComponent().getClassName());
            Activity safety = Robolectric.buildActivity(com.fenretix.sdk.wepay.features.settings.SecuritySettingsActivity.class,
                    settings[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Opening the settings sends nothing to the page yet.
            assertFalse(called("onEvokeCallbackResult"));
            // Leaving the settings ends the business, and the page hears CANCEL.
            safety.onBackPressed();
            String call = js("onEvokeCallbackResult");
            // Accepts only a single-quoted literal in which every backslash escapes the next char
            // and no bare quote appears, so unquote gives back the exact text.
            assertTrue(call, call.matches("javascript:onEvokeCallbackResult\\('([^'\\\\]|\\\\.)*'\\)"));
            result = new JSONObject(unquote(arg(call)));
            assertEquals("CANCEL", result.getString("status"));
            assertEquals("ACCESS_SAFETY", result.getString("authType"));

            // The certificate file exists before deleteCert and is gone after it.
            assertTrue(com.fenretix.sdk.wepay.interfaces.WalletPay.existsPrivateKeyCerFile(wallet.merchantId, wallet.walletId));
            wbx.deleteCert(wallet.merchantId, wallet.walletId);
            assertFalse(com.fenretix.sdk.wepay.interfaces.WalletPay.existsPrivateKeyCerFile(wallet.merchantId, wallet.walletId));
            // Releases the API object used to set up the wallet.
            api.dispose();
        } finally {
            wallet.stop();
        }
    }
}
