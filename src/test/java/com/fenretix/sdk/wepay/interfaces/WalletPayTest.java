/*
 * Tests WalletPay's static entry points against the local wallet server started in setUp. The
 * first test checks that evoke reports a failure for an empty merchant id, a null wallet id or an
 * empty token. It then checks that a valid call starts the next screen with the token's amount.
 * The second covers environment, debug, keyboard and password-type settings, the version and
 * device queries, and how the certificate file is found, forgotten and deleted. tearDown resets
 * WalletPay's static settings so that each test starts from the production environment and
 * defaults.
 */
package com.fenretix.sdk.wepay.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Jobs: WalletPay.evoke (its argument checks, and a valid call handed to the business pipeline) and WalletPay's
 * settings and queries, against the local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPayTest {

    private LocalWallet wallet;
    private final List<String> heard = new ArrayList<>();
    /**
     * Records each result as type:status; the same listener is passed to every evoke, and tearDown
     * removes it from WalletPay.
     */
    private final OnEvokeResultListener listener = new OnEvokeResultListenerAdapter() {
        @Override
        public void onEvokeResult(AuthType type, Status status, String desc) {
            heard.add(type + ":" + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        wallet = LocalWallet.start();
    }

    @After
    public void tearDown() {
        // These settings are static in WalletPay, so each one is reset here for the next test.
        WalletPay.removeOnEvokeResultListener(listener);
        WalletPay.setEnvironment("PRO");
        WalletPay.setDebug(false);
        WalletPay.setRandomKeyboard(false);
        WalletPay.setDefaultValidatePasswordType(PayAuthType.PAY_PASSWORD);
        wallet.stop();
    }

    @Test
    public void evokeChecksItsArgumentsThenValidatesTheTokenWithTheMerchantCertificate() throws Exception {
        // A live host activity; the last assertion checks that the evoke calls did not finish it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String token = wallet.server.createClientToken("RECHARGE", "10.00", wallet.walletId);
        // The empty merchant id is refused in the returned map and is also reported to the
        // listener, giving one of the three failures.
        Map<String, Object> refused = WalletPay.evoke("", wallet.walletId, token, AuthType.RECHARGE, listener);
        assertEquals(EvokeResultStatus.FAILED, refused.get("result"));
        WalletPay.evoke(wallet.merchantId, null, token, AuthType.RECHARGE, listener);
        WalletPay.evoke(wallet.merchantId, wallet.walletId, "", AuthType.RECHARGE, listener);
        // Waits for the listener instead of assuming the refusals are reported before evoke
        // returns.
        LocalWallet.await("three refusals", () -> heard.size() >= 3);
        assertEquals(Arrays.asList("RECHARGE:FAIL", "RECHARGE:FAIL", "RECHARGE:FAIL"), heard);

        // a valid call: the merchant certificate is fetched again and the token validated
        wallet.installCert();
        // Drops the cached platform certificate, so evoke has to download it again.
        CommonUtils.getKeyStorage().clearX509Cache();
        assertEquals(EvokeResultStatus.SUCCESS,
                WalletPay.evoke(wallet.merchantId, wallet.walletId, token, AuthType.RECHARGE, listener).get("result"));
        // One-element array so the lambda can hand the started intent out.
        Intent[] next = new Intent[1];
        LocalWallet.await("the next screen", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(EvokeCode.RECHARGE, next[0].getParcelableExtra("ORIGIN_EVOKE_CODE"));
        EvokeBO evoke = next[0].getParcelableExtra("EVOKE");
        assertEquals("10.00", evoke.getPlusBO().getPaymentAccountBO().getAmount());
        // The valid call adds nothing to heard, so it reported no failure.
        assertEquals(Arrays.asList("RECHARGE:FAIL", "RECHARGE:FAIL", "RECHARGE:FAIL"), heard);
        assertFalse(host.isFinishing());
    }

    @Test
    public void settingsAndQueries() throws Exception {
        WalletPay.setEnvironment("qa");
        // The qa environment maps to the host with the qa- prefix.
        assertEquals("qa-webox.pay.example", WbxNetworkImpl.getInstance().getOIO().getBaseUrl().getHost());
        // An unknown name falls back to PRO and its host.
        WalletPay.setEnvironment("no-such-environment");
        assertEquals(WbxSdkConstants.Environment.PRO, WbxSdkConstants.INSTANCE.getEnvironment());
        assertEquals("webox.pay.example", WbxNetworkImpl.getInstance().getOIO().getBaseUrl().getHost());

        WalletPay.setDebug(true);
        assertTrue(WbxSdkConstants.GlobalConfig.isDebug());
        WalletPay.setRandomKeyboard(true);
        assertTrue(ServiceManager.getBizApi().isRandomKeyboard());
        WalletPay.setDefaultValidatePasswordType(PayAuthType.FACE_SCAN);
        // UNKNOWN is ignored, leaving FACE_SCAN in place.
        WalletPay.setDefaultValidatePasswordType(PayAuthType.UNKNOWN);
        assertEquals(PayAuthType.FACE_SCAN, WalletPay.getDefaultValidatePasswordType());
        assertEquals("1.5.4", WalletPay.getSdkVersion());
        assertEquals(LocalWallet.DEVICE, WalletPay.getDeviceNumber());

        // the certificate file: found for its wallet only; the cache cleared forgets the stored wallet, not the file
        wallet.installCert();
        assertTrue(WalletPay.existsPrivateKeyCerFile());
        assertTrue(WalletPay.existsPrivateKeyCerFile(wallet.merchantId, wallet.walletId));
        // Another wallet id of the same merchant has no file.
        assertFalse(WalletPay.existsPrivateKeyCerFile(wallet.merchantId, "10012026" + "99999999"));
        WalletPay.clearWalletCache();
        assertFalse(WalletPay.existsPrivateKeyCerFile());
        assertTrue(WalletPay.existsPrivateKeyCerFile(wallet.merchantId, wallet.walletId));
        // The returned map reports whether the deletion succeeded and whether a certificate still
        // exists.
        Map<String, Object> deleted = WalletPay.deleteCert(wallet.merchantId, wallet.walletId);
        assertEquals(Boolean.TRUE, deleted.get("delResult"));
        assertEquals(Boolean.FALSE, deleted.get("existCer"));
        assertFalse(WalletPay.existsPrivateKeyCerFile(wallet.merchantId, wallet.walletId));
    }
}
