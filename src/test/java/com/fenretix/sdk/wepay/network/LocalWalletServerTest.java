/*
 * Drives WePayApi through whole wallet flows against in-process servers from LocalServers. setUp
 * opens a wallet on the wallet server, routes the SDK's DNS through servers.resolve, starts the
 * SDK context, gives the device an ANDROID_ID and selects the wallet in KeyStorage. tearDown
 * disposes the api, removes the certificate and caches and stops the servers, so each test starts
 * without a certificate. Every test first runs installCertificate, because the encrypted calls
 * need the downloaded platform certificate and the issued PFX. setPassword and bindCard build on
 * that state, await turns each asynchronous call into a blocking one by pumping the main looper,
 * and SMS codes are read back from the server with lastSmsCode.
 */
package com.fenretix.sdk.wepay.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.tracker.base.domain.entity.ConfigEntity;
import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.TrackNetService;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.AuthSmsResultBean;
import com.fenretix.sdk.wepay.domain.bean.GenerateCertResultBean;
import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean;
import com.fenretix.sdk.wepay.domain.bean.SubmitKaptchaBean;
import com.fenretix.sdk.wepay.domain.bean.BindCardBean;
import com.fenretix.sdk.wepay.domain.bean.BindListBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.PaymentResultBean;
import com.fenretix.sdk.wepay.domain.bean.ValidateAndQueryInfoResultBean;
import com.fenretix.sdk.wepay.domain.bo.BindCardConfirmBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.CheckoutCounterBO;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.GenerateCertBO;
import com.fenretix.sdk.wepay.domain.bo.KaptchaPaymentBO;
import com.fenretix.sdk.wepay.domain.bo.PageRequestBO;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.domain.bo.ValidateTokenBO;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.KeyStorage;
import com.fenretix.sdk.wepay.kernel.biz.StatusBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.result.Either;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * WePayApi, the wallet's own client, against the local wallet server: the platform certificate downloaded by the
 * wallet host, the API on the host the wallet's Dns maps to 127.0.0.1, bodies sealed and answers opened by EhkJNI.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWalletServerTest {

    /**
     * The wallet is opened with MERCHANT and WALLET on the server and selected with the same pair
     * in KeyStorage; WALLET is also both key inputs that password uses to encrypt each digit.
     */
    private static final String MERCHANT = "M-LOCAL-1";
    private static final String WALLET = "1001202312345678";
    /**
     * MOBILE receives the certificate SMS and CARD_PHONE the card SMS; keeping them apart lets
     * lastSmsCode pick the right code for each flow.
     */
    private static final String MOBILE = "13800138000";
    private static final String ID_CARD = "110101199003071234";
    private static final String CARD_PHONE = "13900139000";

    private LocalServers servers;
    private WalletServer wallet;
    private KeyStorage keys;
    private WePayApi api;

    @Before
    public void setUp() throws Exception {
        // Servers start before the DNS hook is set, so servers.resolve has addresses to return
        // when the SDK makes its first request.
        servers = LocalServers.start();
        wallet = servers.getWallet();
        wallet.openWallet(MERCHANT, WALLET, "张三", ID_CARD, MOBILE);
        WbxSdkConstants.Http.setDns(servers::resolve);
        // The SDK context is started before CommonUtils.getKeyStorage and the WePayApi constructor
        // run below.
        Robolectric.setupContentProvider(WbxContext.class);
        // a device has an ANDROID_ID (the certificate's device number); Robolectric starts without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        // The wallet pair is set before the api is built, and installCertificate reads it back
        // through keys.getWallet.
        keys = CommonUtils.getKeyStorage();
        keys.setWallet(new WalletPairBO(MERCHANT, WALLET));
        api = new WePayApi(LocalWalletServerTest.class);
    }

    @After
    public void tearDown() {
        // The certificate is deleted for the same pair setUp selected, and both caches are
        // cleared, so the next test's installCertificate downloads and issues again.
        api.dispose();
        keys.deleteCer(new WalletPairBO(MERCHANT, WALLET));
        keys.clearX509Cache();
        keys.clearCache();
        servers.stop();
    }

    /**
     * Runs an asynchronous WePayApi call and idles the main looper until it answers; a failure fails the test.
     */
    private <B> B await(BiConsumer<Consumer<B>, Consumer<Failure>> call) throws Exception {
        // Whichever callback fires first ends the loop; each pass idles the main looper so
        // callbacks posted there can run, then sleeps 10 ms to let the network threads progress.
        AtomicReference<B> result = new AtomicReference<>();
        AtomicReference<Failure> failure = new AtomicReference<>();
        call.accept(result::set, failure::set);
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && failure.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            // Fails with "no answer" once 15 seconds pass without a callback; a success that
            // delivers null also keeps the loop waiting until this deadline.
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // A failure is rethrown as an AssertionError carrying its cause, so callers only ever get
        // a non-null result back.
        if (failure.get() != null) {
            throw new AssertionError("failed: " + failure.get().getCause());
        }
        return result.get();
    }

    /**
     * Encrypts each digit on its own with des3Encrypt and joins the ciphertexts with ";": "135790"
     * becomes six ciphertexts separated by five semicolons.
     */
    private static String password(String digits) {
        StringJoiner joined = new StringJoiner(";");
        for (char digit : digits.toCharArray()) {
            joined.add(EhkJNI.des3Encrypt(String.valueOf(digit), WALLET, WALLET, ""));
        }
        return joined.toString();
    }

    /**
     * Runs the whole certificate setup: platform certificate download, SMS code, PFX issue and
     * save, then certificate use switched on; the encrypted calls in every test rely on it.
     */
    private void installCertificate() throws Exception {
        // the platform certificate, downloaded by plain Volley from the wallet host
        AtomicReference<Boolean> x509 = new AtomicReference<>();
        // checkX509 reports through two callbacks, mapped to true and false; the loop below waits
        // up to 15 seconds for either.
        keys.checkX509(keys.getWallet(), () -> x509.set(true), () -> x509.set(false));
        long end = System.currentTimeMillis() + 15000;
        while (x509.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Null after the deadline and false from the failure callback both fail here; the
        // downloaded bytes must equal the server's platform certificate.
        assertEquals(Boolean.TRUE, x509.get());
        assertArrayEquals(servers.getCertificates().getPlatformCertificate().getEncoded(), keys.getX509());

        // the SMS code reaches the wallet's phone and gets the certificate
        String kaptchaId = this.<AuthSmsResultBean>await(
                (ok, ko) -> api.authSms(EncryptionBO.disable(), ok, ko)).getKaptchaId();
        String code = wallet.lastSmsCode(MOBILE);
        String pfx = this.<GenerateCertResultBean>await(
                (ok, ko) -> api.generateCert(new GenerateCertBO(false, "Robolectric", ID_CARD, code, kaptchaId, "15"), ok, ko))
                .getPfx();
        // savePfx returns an Either, with Right meaning the PFX was stored; certificate use is
        // switched on only after that.
        assertTrue(keys.savePfx(pfx).isRight());
        keys.setEnableCert(true);
    }

    /**
     * Sets 135790 as the trade password; the password and payment tests check against this value.
     */
    private void setPassword() throws Exception {
        assertEquals(MerchantStatus.SUCCESS, this.<CheckPasswordBean>await(
                (ok, ko) -> api.setTradePassword(PasswordBO.setupPassword(password("135790")), ok, ko)).getStatus());
    }

    /**
     * Binding takes two calls: submit answers PROCESS with a bind-card id, and confirm sends that
     * id with the SMS code the server sent to CARD_PHONE, answering SUCCESS.
     */
    private String bindCard() throws Exception {
        // A fresh unique id and the device number from KeyStorage go with each submit.
        BindCardBean submitted = await((ok, ko) -> api.bindCardSubmit(new BindCardSubmitBO(CARD_PHONE,
                "6222021234567890128", CommonUtils.generateUniqueId(), keys.getDeviceNumber(), false), ok, ko));
        assertEquals(MerchantStatus.PROCESS, submitted.getBindStatus());
        BindCardBean confirmed = await((ok, ko) -> api.bindCardConfirm(new BindCardConfirmBO(
                submitted.getBindCardId(), wallet.lastSmsCode(CARD_PHONE), null, null, null, ""), ok, ko));
        assertEquals(MerchantStatus.SUCCESS, confirmed.getBindStatus());
        return submitted.getBindCardId();
    }

    @Test
    public void certificateDownloadedAndIssuedThenEncryptedCallAnswered() throws Exception {
        installCertificate();

        // sent sealed and signed with the new certificate, answered sealed with the request's key
        CertListResultBean certs = await((ok, ko) -> api.queryCertList(new PageRequestBO(20, 1), ok, ko));
        // The only certificate on the server is the one installCertificate issued, so the list has
        // one entry, for this device's number.
        assertEquals(1, certs.getTotalCount());
        assertEquals(keys.getDeviceNumber(), certs.getCertItems().get(0).getDeviceNo());
    }

    @Test
    public void passwordSetAndChecked() throws Exception {
        installCertificate();
        setPassword();

        // 135791 differs from the set password in its last digit; the wrong password comes back as
        // a successful answer carrying EJ0000302, not as a failure, since await would throw on
        // one.
        assertEquals(ErrorCode.EJ0000302, this.<CheckPasswordBean>await(
                (ok, ko) -> api.checkTradePassword(PasswordBO.checkPassword(password("135791")), ok, ko)).getCode());
        assertEquals(MerchantStatus.SUCCESS, this.<CheckPasswordBean>await(
                (ok, ko) -> api.checkTradePassword(PasswordBO.checkPassword(password("135790")), ok, ko)).getSafeStatus());
    }

    @Test
    public void cardBoundWithTheCardPhonesCodeThenListed() throws Exception {
        installCertificate();
        String cardId = bindCard();

        BindListBean cards = await((ok, ko) -> api.getAllBankCards(EncryptionBO.enable(), ok, ko));
        // The newly bound card is expected last in the list the server returns.
        assertEquals(cardId, cards.getBindCards().get(cards.getBindCards().size() - 1).getId());
    }

    @Test
    public void paymentCheckedThenAnsweredUnpaid() throws Exception {
        installCertificate();
        setPassword();

        // the merchant's token, read by the synchronous validateAndQueryInfo
        String token = wallet.createClientToken("RECHARGE", "10.00", WALLET);
        // validateAndQueryInfo blocks, so it runs on a pool thread while await keeps pumping the
        // main looper; a Failure is mapped to null, which the assertions below then fail on.
        CompletableFuture<Either<Failure, ValidateAndQueryInfoResultBean>> info = CompletableFuture
                .supplyAsync(() -> api.validateAndQueryInfo(new ValidateTokenBO(token)));
        ValidateAndQueryInfoResultBean valid = this.<Either<Failure, ValidateAndQueryInfoResultBean>>await(
                (ok, ko) -> info.thenAccept(ok::accept)).either(f -> null, bean -> bean);
        // The token was created for RECHARGE and 10.00, and the check reads both back from the
        // server.
        assertEquals(EvokeCode.RECHARGE, valid.getBusinessType());
        assertEquals("10.00", valid.getAmount());

        // by password: a wrong one refused; the right one checked, and the order is not paid
        PaymentResultBean refused = await((ok, ko) -> api.deposit(
                new CheckoutCounterBO(token, "", "BALANCE", "PAY_PASSWORD", password("000000")), ok, ko));
        // A wrong password is answered with EJ0000302 in the result, not as a failure.
        assertEquals(ErrorCode.EJ0000302, refused.getCode());
        PaymentResultBean unpaid = await((ok, ko) -> api.deposit(
                new CheckoutCounterBO(token, "", "BALANCE", "PAY_PASSWORD", password("135790")), ok, ko));
        // The request succeeds but the result status is FAIL, so the right password is checked
        // without the order being paid.
        assertEquals(MerchantStatus.SUCCESS, unpaid.getStatus());
        assertEquals(StatusBizProxy.FAIL, unpaid.getResultStatus());

        // by card: the SMS code confirms, and the order is still not paid
        String cardId = bindCard();
        String cardToken = wallet.createClientToken("APP_PAY", "5.00", WALLET);
        // Paying by card answers NEED_KAPTCHA first; the SMS code sent to the card phone is then
        // submitted with the same token.
        assertEquals(StatusBizProxy.NEED_KAPTCHA, this.<PaymentResultBean>await((ok, ko) -> api.onAppPayConfirm(
                new CheckoutCounterBO(cardToken, cardId, "BANK_CARD", "KAPTCHA_AUTH", ""), ok, ko)).getResultStatus());
        assertEquals(Status.FAIL, this.<SubmitKaptchaBean>await((ok, ko) -> api.apppaySubmitKaptcha(
                new KaptchaPaymentBO(cardToken, wallet.lastSmsCode(CARD_PHONE)), ok, ko)).getPayStatus());
        // Neither payment moved money, so the wallet balance is still zero.
        assertEquals("0.00", wallet.getBalance(WALLET).toPlainString());
    }

    @Test
    public void trackerConfigFollowsServerSettingsAndReportIsStored() throws Exception {
        installCertificate();
        // Upload allowed with size 7 on the server, checked through the tracker's config call.
        wallet.setTrackerUpload(true, 7);
        // The tracker service is built from the SDK's shared network instance, not from WePayApi;
        // both calls below reuse the same body map.
        TrackNetService tracker = WbxNetworkImpl.getInstance().getOIO().create(TrackNetService.class);
        HashMap<String, Object> body = new HashMap<>();
        body.put("isEncryption", true);

        // Transport errors are wrapped as NetworkFailure, so await fails the test on them instead
        // of waiting out its deadline.
        ConfigEntity config = await((ok, ko) -> tracker.config(body).execute(ok::accept, e -> ko.accept(new Failure.NetworkFailure(String.valueOf(e)))));
        assertTrue(config.isAllowUpload());
        assertEquals(Integer.valueOf(7), config.getUploadSize());

        // The report sends one OPEN event for this wallet, and the server must have stored it as
        // its first tracker point.
        body.put("logs", "[{\"event\":\"OPEN\",\"walletId\":\"" + WALLET + "\"}]");
        ReportEntity report = await((ok, ko) -> tracker.report(body).execute(ok::accept, e -> ko.accept(new Failure.NetworkFailure(String.valueOf(e)))));
        assertEquals("SUCCESS", report.getStatus());
        assertEquals("OPEN", wallet.getTrackerPoints().get(0).get("event").getAsString());

        // With upload turned off on the server, the next config call reports uploads as not
        // allowed.
        wallet.setTrackerUpload(false, 7);
        assertFalse(this.<ConfigEntity>await((ok, ko) -> tracker.config(body).execute(ok::accept, e -> ko.accept(new Failure.NetworkFailure(String.valueOf(e)))))
                .isAllowUpload());
    }
}
