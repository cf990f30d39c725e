package com.fenretix.sdk.wepay.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenretix.crypto.EhkJNI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;

import stubs.server.LocalServers;
import stubs.server.WalletServer;

/**
 * The wallet's crypto client (EhkJNI) against the local wallet server over HTTPS: the certificate download by the
 * wallet host name (as plain Volley does), the API calls by the address the wallet's Dns maps it to (as its OIO does).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWalletServerTest {

    private static final String MERCHANT = "M100";
    private static final String WALLET = "1001202312345678";
    private static final String MOBILE = "13800138000";
    private static final String DEVICE = "a1b2c3d4e5f60718";

    private LocalServers servers;
    private WalletServer wallet;
    private byte[] x509;
    private byte[] pfx;

    @Before
    public void setUp() throws Exception {
        servers = LocalServers.start();
        wallet = servers.getWallet();
        wallet.openWallet(MERCHANT, WALLET, "张三", "110101199003071234", MOBILE);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * As WbxRewriteRequestBody and WbxRewriteResponseBody do: fields added, body sealed (signed when encrypted with the
     * PFX), answer opened with decrypt or verify.
     */
    private JSONObject call(String path, boolean encrypt, Object... fields) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        body.put("walletId", WALLET).put("deviceNo", DEVICE).put("merchantId", MERCHANT).put("version", "a-p-c-1.5.4")
                .put("isRoot", false);
        boolean both = encrypt && pfx != null;
        Map<String, Object> sent = both ? EhkJNI.bothEncrypt(pfx, x509, DEVICE, body.toString())
                : EhkJNI.pubKeyEncrypt(x509, body.toString());
        // the host as the wallet's Dns rewrites it (servers.resolve), no port: through the JVM's proxy selector
        String host = servers.resolve("webox.pay.example").get(0).getHostAddress();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("needEncryption", String.valueOf(encrypt));
        connection.setRequestProperty("walletId", WALLET);
        connection.setRequestProperty("merchantId", MERCHANT);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(((String) sent.get("body")).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject raw = new JSONObject(read(connection));
        if ("EJ0000998".equals(raw.optString("code"))) {
            return raw;
        }
        Map<String, Object> opened = both
                ? EhkJNI.decrypt(pfx, x509, DEVICE, (String) sent.get("secret_aes"), raw.getString("data"))
                : EhkJNI.verify(x509, raw.toString());
        assertEquals("true", opened.get("verify"));
        return new JSONObject((String) opened.get("body"));
    }

    private static String password(String digits) {
        StringJoiner joined = new StringJoiner(";");
        for (char digit : digits.toCharArray()) {
            joined.add(EhkJNI.des3Encrypt(String.valueOf(digit), WALLET, WALLET, ""));
        }
        return joined.toString();
    }

    private static String firstCardId(JSONObject cards) throws Exception {
        return cards.getJSONArray("bindCards").getJSONObject(0).getString("id");
    }

    @Test
    public void certificateSmsPasswordCardAndUnpaidPayment() throws Exception {
        // platform certificate download by the wallet host; an unknown merchant gets an error text
        HttpURLConnection download = (HttpURLConnection) new URL(
                "https://webox.pay.example//merchant/cert/downloadPlatformCer/" + MERCHANT).openConnection();
        x509 = Base64.getMimeDecoder().decode(read(download));
        assertTrue(read((HttpURLConnection) new URL("https://webox.pay.example/merchant/cert/downloadPlatformCer/X")
                .openConnection()).contains("error"));

        // certificate issue: SMS code to the wallet's phone, a wrong code refused, the right one gives the PFX
        JSONObject sms = call("wallet/auth/authSms", false);
        assertEquals("138****8000", sms.getString("mobileDesc"));
        String code = wallet.lastSmsCode(MOBILE);
        JSONObject refused = call("wallet/cert/generateCert", false, "idCardNo", "110101199003071234",
                "kaptchaId", sms.getString("kaptchaId"), "captcha", code.equals("000000") ? "111111" : "000000");
        assertEquals("FAIL", refused.getString("status"));
        JSONObject issued = call("wallet/cert/generateCert", false, "idCardNo", "110101199003071234",
                "kaptchaId", sms.getString("kaptchaId"), "captcha", code, "deviceDesc", "Pixel", "osVersion", "15");
        assertEquals("SUCCESS", issued.getString("status"));
        pfx = Base64.getDecoder().decode(issued.getString("pfx"));

        // an encrypted call, answered sealed with the request's key and opened by the wallet
        JSONObject certs = call("wallet/cert/queryCertList", true, "limit", 20, "pageIndex", 1);
        assertEquals(1, certs.getInt("totalCount"));
        assertEquals(DEVICE, certs.getJSONArray("certItems").getJSONObject(0).getString("deviceNo"));

        // password set once, then checked: wrong counts an error, right passes
        assertEquals("SUCCESS", call("wallet/password/setTradePassword", true, "payPassWord", password("135790")).getString("status"));
        JSONObject wrong = call("wallet/password/checkTradePassword", true, "payPassWord", password("135791"));
        assertEquals("EJ0000302", wrong.getString("code"));
        assertEquals(1, wrong.getInt("errorCount"));
        assertEquals("SUCCESS", call("wallet/password/checkTradePassword", true, "payPassWord", password("135790")).getString("safeStatus"));

        // card bound with the code sent to the card's phone, then listed
        JSONObject submitted = call("wallet/card/bindCardSubmit", true, "phoneNumber", "13900139000",
                "bankCardNumber", "6222021234567890128", "requestId", "r1", "allowCredit", false);
        JSONObject confirmed = call("wallet/card/bindCardConfirm", true, "bindCardId", submitted.getString("bindCardId"),
                "kaptchaCode", wallet.lastSmsCode("13900139000"));
        assertEquals("SUCCESS", confirmed.getString("bindStatus"));
        JSONObject cards = call("wallet/card/getAllBankCards", true);
        assertEquals(submitted.getString("bindCardId"), firstCardId(cards));
        assertEquals("6222***********0128", cards.getJSONArray("bindCards").getJSONObject(0).getString("bankCardNumberDesc"));

        // a merchant's token answered by validateAndQueryInfo; the payment is checked, then answered unpaid
        String token = wallet.createClientToken("RECHARGE", "10.00", WALLET);
        JSONObject info = call("clientToken/validateAndQueryInfo", true, "token", token);
        assertEquals("RECHARGE", info.getString("businessType"));
        assertEquals("10.00", info.getString("amount"));
        assertTrue(info.getBoolean("hasPassword"));
        assertEquals("EJ0000302", call("wallet/pay/deposit", true, "token", token, "payAuthType", "PAY_PASSWORD",
                "payPassWord", password("000000")).getString("code"));
        JSONObject paid = call("wallet/pay/deposit", true, "token", token, "payAuthType", "PAY_PASSWORD",
                "payPassWord", password("135790"), "paymentModel", "BALANCE");
        assertEquals("SUCCESS", paid.getString("status"));
        assertEquals("FAIL", paid.getString("resultStatus"));
        assertEquals("0.00", wallet.getBalance(WALLET).toPlainString());

        // by card: the SMS code confirms, and the answer is still not paid
        String cardToken = wallet.createClientToken("APP_PAY", "5.00", WALLET);
        assertEquals("NEED_KAPTCHA", call("wallet/pay/onAppPayConfirm", true, "token", cardToken, "payAuthType",
                "KAPTCHA_AUTH", "bindCardId", firstCardId(cards)).getString("resultStatus"));
        JSONObject kaptcha = call("wallet/kaptcha/apppaySubmit", true, "token", cardToken,
                "kaptchaCode", wallet.lastSmsCode("13900139000"));
        assertEquals("SUCCESS", kaptcha.getString("status"));
        assertEquals("FAIL", kaptcha.getString("payStatus"));

        // a deleted certificate no longer opens the wallet
        assertEquals("SUCCESS", call("wallet/cert/deleteCert", true, "delDeviceNo", DEVICE).getString("status"));
        assertEquals("EJ0000998", call("wallet/card/getAllBankCards", true).getString("code"));
    }
}
