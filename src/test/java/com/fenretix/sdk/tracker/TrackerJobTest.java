package com.fenretix.sdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;
import com.fenretix.sdk.tracker.kernel.user.UserBehaviorTrackUploader;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * Job: the wallet SDK's behaviour points are kept in tracker.db and, once the wallet server's config allows it,
 * reported in batches to its report path; reported rows are deleted, rows of a refused report are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServers servers;
    private WalletServer wallet;

    @Before
    public void setUp() throws Exception {
        // a device has an ANDROID_ID (the wallet's device number); Robolectric starts without one
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        servers = LocalServers.start();
        wallet = servers.getWallet();
        WbxSdkConstants.Http.setDns(servers::resolve);
        WbxSdkConstants.INSTANCE.setEnvironment(WbxSdkConstants.Environment.PRO);
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // the tracker services run in this process: binding hands out their binders, as Android does
        bindable(UserBehaviorTrackService.class);
        bindable(NetworkBehaviorTrackService.class);
        // a wallet whose certificate (PFX) is installed on this device
        CommonUtils.getKeyStorage().setWallet(new WalletPairBO("M100", "1001202312345678"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("crypto/wallet.p12.b64")) {
            CommonUtils.getKeyStorage().savePfx(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @After
    public void tearDown() throws Exception {
        // the next test's process starts without a tracker, a wallet certificate or these servers
        wallet.setTrackerUpload(false, 0);
        UserBehaviorTrackService.refreshConfigOfTracker();
        await("tracker off", () -> !UserBehaviorTrackUploader.INSTANCE.isEnableTracker());
        WalletPay.deleteCert("M100", "1001202312345678");
        CommonUtils.getKeyStorage().setWallet(WalletPairBO.NULLABLE);
        WbxSdkConstants.Http.setDns(null);
        servers.stop();
    }

    private void bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Lets the app run (main looper, timers, background threads) until done holds. */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what + " pending=" + pending() + " reported=" + servers.getWallet().getTrackerPoints().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private static long pending() {
        try {
            return TrackSQLit.INSTANCE.getNotUploadCount(1).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The user-behaviour points still in tracker.db. */
    private static List<PointInfo> events() {
        try {
            return TrackSQLit.INSTANCE.queryNotUploadedListByLimit(1, 100000).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pointsAreReportedInBatchesAndARefusedReportKeepsThem() throws Exception {
        wallet.setTrackerUpload(true, 2);
        UserBehaviorTrackService.refreshConfigOfTracker();
        await("config", UserBehaviorTrackUploader.INSTANCE::isEnableTracker);
        // the timer that refreshes the config is due one interval from now, not at once
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 60_000);

        WalletPay.setRandomKeyboard(true);
        WalletPay.setEnvironment("PRO");
        await("first batch", () -> wallet.getTrackerPoints().size() >= 2);
        List<JsonObject> points = wallet.getTrackerPoints();
        JsonObject first = points.get(0);
        assertEquals("设置随机数字键盘", first.get("event").getAsString());
        assertEquals("设置环境", points.get(1).get("event").getAsString());
        assertEquals("1001202312345678", first.get("walletId").getAsString());
        // reported rows leave the database
        await("deleted", () -> events().stream().noneMatch(p -> p.getId() == first.get("id").getAsInt()));

        // the server stops taking reports: a new point stays in the database through the refused reports
        wallet.setTrackerUpload(false, 0);
        WalletPay.setDefaultValidatePasswordType(null);
        await("stored", () -> events().stream().anyMatch(p -> "设置确认支付默认值".equals(p.getEvent())));
        int reported = wallet.getTrackerPoints().size();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(reported, wallet.getTrackerPoints().size());
        assertTrue(events().stream().anyMatch(p -> "设置确认支付默认值".equals(p.getEvent())));
    }
}
