package com.fenretix.sdk.wepay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.wepay.domain.bean.GenerateCertResultBean;
import com.fenretix.sdk.wepay.domain.bo.AutoGenerateCertBySecretKeyBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.network.WePayApi;

import com.eldemex.lifeshb.AppStart;
import com.fenretix.volley.oio.Dns;

import org.robolectric.RuntimeEnvironment;

import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * The start the wallet core's tests share: the process as Android starts it (device id, the manifest's providers),
 * the local wallet server with one wallet opened, and the wallet's fixed hosts resolved to it through
 * WbxSdkConstants.Http.setDns; stopped, the JVM gets its earlier Dns, proxy and trust back. Each start opens a new
 * merchant, so the merchant certificate the SDK keeps in memory from an earlier server is never taken for this one's.
 */
public final class LocalWallet {

    public static final String DEVICE = "a1b2c3d4e5f60718";
    public static final String MOBILE = "13800138000";
    public static final String ID_CARD = "110101199003071234";
    private static int started;

    public final LocalServers servers;
    public final WalletServer server;
    public final String merchantId;
    public final String walletId;
    private final Dns previousDns;
    private final SSLContext previousTls;
    private final SSLSocketFactory previousHttps;

    private LocalWallet() throws Exception {
        int n = ++started;
        merchantId = "CT" + n + "M" + (System.nanoTime() % 100000);
        walletId = "10012026" + (10000000 + n);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        // the manifest's providers, created as Android does at process start
        AppStart.acquireProviders();
        previousDns = WbxSdkConstants.Http.getDns();
        previousTls = SSLContext.getDefault();
        previousHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
        servers = LocalServers.start();
        server = servers.getWallet();
        server.openWallet(merchantId, walletId, "张三", ID_CARD, MOBILE);
        WbxSdkConstants.Http.setDns(host -> servers.resolve(host));
    }

    public static LocalWallet start() throws Exception {
        return new LocalWallet();
    }

    /**
     * Stops the servers and gives the JVM back the Dns and TLS trust it had before, for the tests that run next.
     */
    public void stop() {
        servers.stop();
        WbxSdkConstants.Http.setDns(previousDns);
        SSLContext.setDefault(previousTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousHttps);
    }

    public WalletPairBO pair() {
        return new WalletPairBO(merchantId, walletId);
    }

    /**
     * Runs the main thread's queue until the condition holds, letting the network threads answer.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for the one answer (a result or a Failure) an asynchronous WePayApi call gives its callbacks.
     */
    public static Object answer(AtomicReference<Object> answer) throws InterruptedException {
        await("an answer", () -> answer.get() != null);
        return answer.get();
    }

    /**
     * Makes this wallet the stored one and gives it the device's certificate, as the automatic certificate install
     * does: the merchant certificate fetched, then a PFX issued for a merchant's one-time key and saved.
     */
    public void installCert() throws Exception {
        CommonUtils.getKeyStorage().setWallet(pair());
        AtomicReference<Object> x509 = new AtomicReference<>();
        CommonUtils.getKeyStorage().checkX509(pair(), () -> x509.set(true), () -> x509.set(false));
        if (!Boolean.TRUE.equals(answer(x509))) {
            fail("merchant certificate not fetched");
        }
        AtomicReference<Object> issued = new AtomicReference<>();
        new WePayApi(LocalWallet.class).generateCertBySecretKey(new AutoGenerateCertBySecretKeyBO(
                server.createCertSecretKey(walletId), "Pixel", "15"), issued::set, issued::set);
        Object bean = answer(issued);
        if (!(bean instanceof GenerateCertResultBean)
                || !CommonUtils.getKeyStorage().savePfx(((GenerateCertResultBean) bean).getPfx()).isRight()) {
            fail("certificate not issued: " + bean);
        }
        CommonUtils.getKeyStorage().setEnableCert(true);
    }

    /**
     * A password as the number keyboard sends it: each digit 3DES-encrypted, joined with ';'.
     */
    public String password(String digits) {
        StringJoiner joined = new StringJoiner(";");
        for (char digit : digits.toCharArray()) {
            joined.add(EhkJNI.des3Encrypt(String.valueOf(digit), walletId, walletId, ""));
        }
        return joined.toString();
    }
}
