package com.fenretix.sdk.wepay.kernel.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.LocalServers;

/**
 * Job: the wallet's key storage. The PFX is kept per wallet and found again from its file; the merchant certificate
 * is downloaded once and then served from the cache; the cert-enabled flag.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStorageTest {

    private LocalWallet wallet;

    @Before
    public void setUp() throws Exception {
        wallet = LocalWallet.start();
    }

    @After
    public void tearDown() {
        wallet.stop();
    }

    private Object checkX509() throws InterruptedException {
        AtomicReference<Object> fetched = new AtomicReference<>();
        CommonUtils.getKeyStorage().checkX509(wallet.pair(), () -> fetched.set(true), () -> fetched.set(false));
        return LocalWallet.answer(fetched);
    }

    @Test
    public void pfxPerWalletMerchantCertificateCacheAndCertFlag() throws Exception {
        KeyStorage storage = CommonUtils.getKeyStorage();
        wallet.installCert();
        byte[] pfx = storage.getPfxBytes();
        assertTrue(storage.checkPfx().isRight());
        assertArrayEquals(wallet.servers.getCertificates().getPlatformCertificate().getEncoded(), storage.getX509());

        // another wallet of the merchant has no certificate; the first one's, dropped from memory, is read again
        // from its file
        storage.setWallet(new WalletPairBO(wallet.merchantId, "1001202699999999"));
        assertTrue(storage.checkPfx().isLeft());
        assertNull(storage.getPfxBytes());
        storage.setWallet(wallet.pair());
        storage.clearCache();
        assertNull(storage.getPfxBytes());
        storage.setWallet(wallet.pair());
        assertArrayEquals(pfx, storage.getPfxBytes());

        // the merchant certificate stays usable from the cache when a server that does not know the merchant
        // answers instead, until the cache is cleared
        wallet.servers.stop();
        LocalServers other = LocalServers.start();
        try {
            assertEquals(true, checkX509());
            storage.clearX509Cache();
            assertEquals(false, checkX509());
        } finally {
            other.stop();
        }

        storage.setEnableCert(false);
        assertFalse(storage.enableCert());
        storage.setEnableCert(true);
        assertTrue(storage.enableCert());
    }
}
