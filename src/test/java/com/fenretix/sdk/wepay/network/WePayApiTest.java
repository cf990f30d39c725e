package com.fenretix.sdk.wepay.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.domain.bean.AuthSmsResultBean;
import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.DeleteCertBO;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.PageRequestBO;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.domain.bo.ValidatePasswordBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: a WePayApi request against the local wallet server. The body goes out plain while the wallet has no merchant
 * certificate, encrypted with EhkJNI once it has (sealed with the device's PFX where the call asks for encryption),
 * with the wallet's fields and headers; the answer is verified or decrypted, then checked.
 */
@RunWith(RobolectricTestRunner.class)
public class WePayApiTest {

    private LocalWallet wallet;
    private WePayApi api;

    @Before
    public void setUp() throws Exception {
        wallet = LocalWallet.start();
        api = new WePayApi(WePayApiTest.class);
    }

    @After
    public void tearDown() {
        api.dispose();
        wallet.stop();
    }

    private static Object answer(java.util.function.Consumer<AtomicReference<Object>> call) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(answer);
        return LocalWallet.answer(answer);
    }

    @Test
    public void plainThenEncryptedRequestsAndTheAnswerChecks() throws Exception {
        // no merchant certificate yet: plain JSON, the wallet named by the headers
        CommonUtils.getKeyStorage().setWallet(wallet.pair());
        Object sms = answer(a -> api.authSms(EncryptionBO.disable(), a::set, a::set));
        assertEquals("138****8000", ((AuthSmsResultBean) sms).getMobileDesc());

        // with the merchant certificate and the device's PFX: an encrypted call that only a signed, known device
        // may make, answered sealed and opened again
        wallet.installCert();
        Object certs = answer(a -> api.queryCertList(new PageRequestBO(20, 1), a::set, a::set));
        assertEquals(1, ((CertListResultBean) certs).getTotalCount());
        assertEquals(LocalWallet.DEVICE, ((CertListResultBean) certs).getCertItems().get(0).getDeviceNo());
        // public-key encrypted, the answer only signed and verified
        assertTrue(answer(a -> api.authSms(EncryptionBO.disable(), a::set, a::set)) instanceof AuthSmsResultBean);

        // the checks: safeStatus SUCCESS passes; a whitelisted code (wrong password) comes back as a result;
        // a refusal becomes a failure with the server's cause
        Object set = answer(a -> api.setTradePassword(PasswordBO.setupPassword(wallet.password("135790")), a::set, a::set));
        assertEquals(MerchantStatus.SUCCESS, ((CheckPasswordBean) set).getSafeStatus());
        Object wrong = answer(a -> api.checkTradePassword(PasswordBO.checkPassword(wallet.password("135791")), a::set, a::set));
        assertEquals(ErrorCode.EJ0000302, ((CheckPasswordBean) wrong).getCode());
        Object refused = answer(a -> api.validateForMerchant(new ValidatePasswordBO("no-such-token",
                wallet.password("135790"), "PAY_PASSWORD", ""), a::set, a::set));
        assertEquals("token无效", ((Failure.WbxResultError) refused).getCause());
        assertEquals("EJ0000001", ((Failure.WbxResultError) refused).getErrorCode());

        // the certificate withdrawn on the server: the certificate-invalid code turns certificate use off
        assertFalse(answer(a -> api.deleteCert(new DeleteCertBO(LocalWallet.DEVICE), a::set, a::set)) instanceof Failure);
        Object invalid = answer(a -> api.queryCertList(new PageRequestBO(20, 1), a::set, a::set));
        assertEquals(ErrorCode.EJ0000998, ((Failure.WbxResultError) invalid).getErrorEnum());
        assertFalse(CommonUtils.getKeyStorage().enableCert());
    }
}
