package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the wallet platform's server (and the tracker's upload paths on it), which cannot be had here. An HTTPS
 * server on 127.0.0.1 answering the paths of {@code com.fenretix.sdk.wepay.network.WePayService} and
 * {@code com.fenretix.sdk.tracker.kernel.TrackNetService}, plus {@code GET merchant/cert/downloadPlatformCer/{id}}.
 * Requests are opened and answers signed or sealed as {@link WalletEnvelope} does; everything sent is kept in memory
 * per wallet and answered from there. Payment confirmations check the password or SMS code and answer that the order
 * is not paid: no money moves.
 *
 * <p>The merchant's side (opening a wallet, creating client tokens and one-time certificate keys, scanning a pay code)
 * and the phone's side (reading a sent SMS code) are the public methods.
 */
public final class WalletServer {

    static final String CODE_OK = "200";
    static final String CODE_REJECTED = "EJ0000001";
    static final String CODE_WRONG_PASSWORD = "EJ0000302";
    /** Refusal whose caller reads the answer's status itself (the checker passes it as 200). */
    static final String CODE_AUTH_FAILED = "EJ0000410";
    /** Refusal that the checker turns into a failure, for callers that read no status. */
    static final String CODE_VERIFY_FAILED = "E1004016";
    static final String CODE_CARD_BOUND = "EJ0000518";
    static final String CODE_PAYCODE_CLOSED = "EJ0000020";
    static final String CODE_CERT_INVALID = "EJ0000998";
    static final int PASSWORD_TRIES = 5;
    static final String NOT_PAID = "订单未支付";
    static final long SMS_VALID_MILLIS = 5 * 60_000L;

    private interface Endpoint {
        JsonObject answer(Request request) throws Exception;
    }

    /**
     * One opened request: its JSON body, the wallet it names and the device it came from.
     */
    static final class Request {
        String path;
        JsonObject body;
        Wallet wallet;
        String deviceNo;
        String host;

        String str(String key) {
            return WalletServer.str(body, key);
        }
    }

    static final class Sms {
        final String phone;
        final String code;
        final String kaptchaId;
        final String purpose;
        final long expires = System.currentTimeMillis() + SMS_VALID_MILLIS;
        boolean used;

        String text() {
            return "验证码" + code + "，5分钟内有效，请勿泄露。";
        }

        Sms(String phone, String code, String kaptchaId, String purpose) {
            this.phone = phone;
            this.code = code;
            this.kaptchaId = kaptchaId;
            this.purpose = purpose;
        }
    }

    static final class Cert {
        String deviceNo;
        String deviceDesc;
        String osVersion;
        X509Certificate certificate;
        boolean active = true;
    }

    static final class Card {
        String id;
        String number;
        String phone;
        String cardType;
        String bankName;
        String bankCode;
        String status = "PROCESS";
        String expireYear;
        String expireMonth;
        long created = System.currentTimeMillis();
    }

    static final class ClientToken {
        String token;
        String businessType;
        String amount;
        String walletId;
        String requestId;
        String remark;
        boolean used;
        Sms pendingSms;
    }

    static final class Wallet {
        String merchantId;
        String walletId;
        String name;
        String idCardNo;
        String mobile;
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        final Map<String, Cert> certs = new LinkedHashMap<>();
        final Set<String> confirmedAgreements = new LinkedHashSet<>();
        byte[] passwordSalt;
        byte[] passwordHash;
        int passwordErrors;
        final Map<String, Long> resetTokens = new HashMap<>();
        final Map<String, Card> cards = new LinkedHashMap<>();
        boolean faceScan;
        boolean freePassword;
        boolean payCodeOpen;
        final Map<String, Long> payCodes = new LinkedHashMap<>();
        final Map<String, ClientToken> scannedPayCodes = new LinkedHashMap<>();
        JsonObject idCardPictures;
        final JsonObject idCardRecord = new JsonObject();
        final List<JsonObject> ocrSubmissions = new ArrayList<>();
        String personPhoto;
        final List<JsonObject> livenessReports = new ArrayList<>();
        int faceTries;
    }

    private final SecureRandom random = new SecureRandom();
    private final LocalCertificates certificates;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> openEndpoints = new LinkedHashSet<>();
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final Map<String, ClientToken> tokens = new LinkedHashMap<>();
    private final Map<String, String> secretKeys = new HashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    private final List<JsonObject> trackerPoints = new ArrayList<>();
    private final Map<String, String[]> agreements = new LinkedHashMap<>();
    private final List<String> webPayHosts = new ArrayList<>();
    private boolean trackerUpload = true;
    private int trackerBatchSize = 20;
    private HttpsServer server;
    private ExecutorService executor;

    WalletServer(LocalCertificates certificates) {
        this.certificates = certificates;
        agreements.put("serviceAgreement", new String[]{"用户服务协议", "请阅读并同意用户服务协议"});
        agreements.put("privacyPolicy", new String[]{"隐私政策", "请阅读并同意隐私政策"});
        register();
    }

    // ------------------------------------------------------------------------------------------ lifecycle

    synchronized void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.serverContext()));
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------------ merchant and phone side

    /**
     * Opens a wallet for a merchant with the owner's real-name data, as the merchant's back end would.
     */
    public synchronized void openWallet(String merchantId, String walletId, String name, String idCardNo, String mobile) {
        Wallet wallet = new Wallet();
        wallet.merchantId = merchantId;
        wallet.walletId = walletId;
        wallet.name = name;
        wallet.idCardNo = idCardNo;
        wallet.mobile = mobile;
        wallets.put(walletId, wallet);
    }

    /**
     * A client token for one business of a wallet (an EvokeCode name such as RECHARGE, APP_PAY, VALIDATE_PASSWORD,
     * ACCESS_SAFETY) and an amount, as the merchant's back end creates it before the app evokes the wallet.
     */
    public synchronized String createClientToken(String businessType, String amount, String walletId) {
        requireWallet(walletId);
        ClientToken token = new ClientToken();
        token.token = "T" + digits(24);
        token.businessType = businessType;
        token.amount = amount;
        token.walletId = walletId;
        token.requestId = "R" + digits(16);
        token.remark = businessType + " " + amount;
        tokens.put(token.token, token);
        return token.token;
    }

    /**
     * A one-time key with which a device of the wallet gets its certificate without SMS (generateCertBySecretKey).
     */
    public synchronized String createCertSecretKey(String walletId) {
        requireWallet(walletId);
        String key = "K" + digits(24);
        secretKeys.put(key, walletId);
        return key;
    }

    /**
     * A merchant's till scanned a pay code: the wallet that showed it gets an APP_PAY client token, which
     * paycodeQueryOrderToken hands out. Null when the code is unknown or expired.
     */
    public synchronized String scanPayCode(String codeData, String amount) {
        for (Wallet wallet : wallets.values()) {
            Long expires = wallet.payCodes.remove(codeData);
            if (expires != null && expires > System.currentTimeMillis()) {
                String token = createClientToken("APP_PAY", amount, wallet.walletId);
                wallet.scannedPayCodes.put(token, tokens.get(token));
                return token;
            }
        }
        return null;
    }

    /**
     * The code of the last SMS sent to a phone number, as the phone shows it; null when none was sent.
     */
    public synchronized String lastSmsCode(String phone) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).phone.equals(phone)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }

    /**
     * The text of the last SMS sent to a phone number (the code is its only six-digit number); null when none.
     */
    public synchronized String lastSmsText(String phone) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).phone.equals(phone)) {
                return outbox.get(i).text();
            }
        }
        return null;
    }

    /**
     * The tracker's upload settings answered by its config path.
     */
    public synchronized void setTrackerUpload(boolean upload, int batchSize) {
        trackerUpload = upload;
        trackerBatchSize = batchSize;
    }

    /**
     * The behaviour points the tracker reported (each report's "logs" array), oldest first.
     */
    public synchronized List<JsonObject> getTrackerPoints() {
        return new ArrayList<>(trackerPoints);
    }

    /**
     * Hosts whose pages urlCheck lets the wallet open for web pay.
     */
    public synchronized void allowWebPayHost(String host) {
        webPayHosts.add(host);
    }

    public synchronized BigDecimal getBalance(String walletId) {
        return requireWallet(walletId).balance;
    }

    /**
     * The rest of what the holder's ID card says (address, issuing office, nation, validity period), which the
     * recognition answers read until ID-card pictures are submitted.
     */
    public synchronized void recordIdCard(String walletId, String address, String issue, String nation, String period) {
        JsonObject record = requireWallet(walletId).idCardRecord;
        record.addProperty("address", address);
        record.addProperty("issue", issue);
        record.addProperty("nation", nation);
        record.addProperty("period", period);
    }

    /**
     * The ID-card submission the wallet holds (both sides and the recognised fields), or null.
     */
    public synchronized JsonObject getIdCardPictures(String walletId) {
        JsonObject pictures = requireWallet(walletId).idCardPictures;
        return pictures == null ? null : pictures.deepCopy();
    }

    private Wallet requireWallet(String walletId) {
        Wallet wallet = wallets.get(walletId);
        if (wallet == null) {
            throw new IllegalArgumentException("no wallet " + walletId);
        }
        return wallet;
    }

    // ------------------------------------------------------------------------------------------ HTTP

    /**
     * The request path without query, doubled and leading slashes dropped (read from the raw request target, where
     * "//a/b" must not be taken for a host "a").
     */
    static String normalize(java.net.URI target) {
        String raw = target.toString();
        int query = raw.indexOf('?');
        return (query < 0 ? raw : raw.substring(0, query)).replaceAll("/{2,}", "/").replaceFirst("^/", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        String type = "application/json; charset=utf-8";
        try {
            String path = normalize(exchange.getRequestURI());
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("merchant/cert/downloadPlatformCer/")) {
                    type = "text/plain; charset=utf-8";
                    answer = platformCer(path.substring("merchant/cert/downloadPlatformCer/".length()));
                } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("wallet/agreement/page/")) {
                    type = "text/html; charset=utf-8";
                    answer = agreementPage(path.substring("wallet/agreement/page/".length()));
                } else {
                    answer = post(path, raw, exchange);
                }
            }
        } catch (Exception e) {
            answer = failure(CODE_REJECTED, "请求无法处理: " + e).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String platformCer(String merchantId) throws Exception {
        for (Wallet wallet : wallets.values()) {
            if (wallet.merchantId.equals(merchantId)) {
                return Base64.getEncoder().encodeToString(certificates.getPlatformCertificate().getEncoded());
            }
        }
        return "error: unknown merchant " + merchantId;
    }

    private String agreementPage(String id) {
        String[] agreement = agreements.get(id);
        return agreement == null ? "<html><body>404</body></html>"
                : "<html><head><title>" + agreement[0] + "</title></head><body><h1>" + agreement[0] + "</h1><p>"
                + agreement[1] + "</p></body></html>";
    }

    private String post(String path, String raw, HttpExchange exchange) throws Exception {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            return failure(CODE_REJECTED, "未知接口 " + path).toString();
        }
        WalletEnvelope.Opened opened = WalletEnvelope.open(raw, certificates.getPlatformKey());
        Request request = new Request();
        request.path = path;
        String json = opened.json.trim();
        request.body = json.startsWith("{") ? JsonParser.parseString(json).getAsJsonObject() : new JsonObject();
        String walletId = or(request.str("walletId"), exchange.getRequestHeaders().getFirst("walletId"));
        request.wallet = wallets.get(walletId);
        request.deviceNo = request.str("deviceNo");
        request.host = or(exchange.getRequestHeaders().getFirst("Host"), "127.0.0.1");
        JsonObject answer;
        if (!openEndpoints.contains(path) && !signedByIssuedCert(request, opened)) {
            // unsigned, or signed with a certificate this platform did not issue or has withdrawn
            answer = failure(CODE_CERT_INVALID, "证书失效，请重新下载证书");
            return answer.toString();
        } else if (request.wallet == null && !path.startsWith("wallet/tracker/")) {
            answer = failure(CODE_REJECTED, "钱包不存在");
        } else {
            answer = endpoint.answer(request);
        }
        if (!answer.has("code")) {
            answer.addProperty("code", CODE_OK);
        }
        if (!opened.encrypted()) {
            return answer.toString();
        }
        boolean needEncryption = Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("needEncryption"));
        if (needEncryption && opened.signed()) {
            return WalletEnvelope.sealed(answer.toString(), certificates.getPlatformKey(), opened.key);
        }
        return WalletEnvelope.signed(answer.toString(), certificates.getPlatformKey());
    }

    private boolean signedByIssuedCert(Request request, WalletEnvelope.Opened opened) throws Exception {
        if (!opened.signed() || !opened.signatureValid || request.wallet == null) {
            return false;
        }
        if (certificates.readIssued(opened.cert.getEncoded()) == null) {
            return false;
        }
        Cert cert = request.wallet.certs.get(request.deviceNo);
        return cert != null && cert.active && cert.certificate.equals(opened.cert);
    }

    // ------------------------------------------------------------------------------------------ endpoints

    private void on(String path, boolean open, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        if (open) {
            openEndpoints.add(path);
        }
    }

    private void register() {
        // certificates and identity: reachable before a device holds a certificate
        on("wallet/auth/authSms", true, this::authSms);
        on("wallet/cert/generateCert", true, this::generateCert);
        on("wallet/cert/generateCertBySecretKey", true, this::generateCertBySecretKey);
        on("wallet/agreement/query", true, this::agreementQuery);
        on("wallet/agreement/confirm", true, this::agreementConfirm);
        on("wallet/tracker/config", true, r -> trackerConfig());
        on("wallet/tracker/report", true, this::trackerReport);
        on("wallet/cert/queryCertList", false, this::queryCertList);
        // the wallet sends its own device's certificate removal unsealed (DeleteCertBO with encryption off)
        on("wallet/cert/deleteCert", true, r -> deleteCert(r, true));
        on("wallet/cert/deleteCertLogic", false, r -> deleteCert(r, false));
        on("wallet/auth/authUser", false, this::authUser);
        on("wallet/auth/authSingleIdCardNo", false, this::authSingleIdCardNo);
        on("wallet/auth/authPerson", false, this::authPerson);
        on("wallet/auth/authBindCardPhoneSms", false, this::authBindCardPhoneSms);
        on("wallet/auth/queryPersonAuthStatus", false, this::queryPersonAuthStatus);
        on("wallet/auth/realNameInfo", false, this::realNameInfo);
        on("wallet/auth/sensetimeLimit", false, this::sensetimeLimit);
        on("wallet/auth/sensetimeReport", false, this::sensetimeReport);
        on("wallet/sms/sendCaptcha", false, this::sendCaptcha);
        on("wallet/sms/sendBindCardPhoneSms", false, this::sendBindCardPhoneSms);
        // tokens and wallet
        on("clientToken/validateAndQueryInfo", false, this::validateAndQueryInfo);
        on("wallet/query", false, r -> walletInfo(r.wallet));
        on("wallet/web/urlCheck", false, this::urlCheck);
        // password
        on("wallet/password/setTradePassword", false, this::setTradePassword);
        on("wallet/password/setPayPassWordForForgetPassword", false, this::setPasswordForgotten);
        on("wallet/password/setPayPassWordValidOriginal", false, this::changePassword);
        on("wallet/password/checkTradePassword", false, this::checkTradePassword);
        on("wallet/password/validateForMerchant", false, this::validateForMerchant);
        // cards
        on("wallet/card/queryPaymentModelList", false, this::cardList);
        on("wallet/card/getAllBankCards", false, this::cardList);
        on("wallet/card/queryBindCardByToken", false, this::queryBindCardByToken);
        on("wallet/card/bindCardSubmit", false, this::bindCardSubmit);
        on("wallet/card/bindCardConfirm", false, this::bindCardConfirm);
        on("wallet/card/bindQueryResult", false, this::bindQueryResult);
        on("wallet/card/unbind", false, this::unbind);
        // ID card pictures and OCR
        on("wallet/ocr/idCardPicSubmit", false, this::idCardPicSubmit);
        on("wallet/ocr/ocrIdentify", false, this::ocrIdentify);
        // payments: checked, never paid
        for (String pay : Arrays.asList("deposit", "transfer", "redEnvelope", "withdraw", "onAppPayConfirm",
                "onlinePayConfirm")) {
            on("wallet/pay/" + pay, false, this::payConfirm);
        }
        for (String pay : Arrays.asList("apppaySubmit", "rechargeSubmit", "redpacketSubmit", "transferSubmit")) {
            on("wallet/kaptcha/" + pay, false, this::paySubmitKaptcha);
        }
        on("wallet/pay/silenceRescindSubmit", false, this::silenceRescindSubmit);
        // pay codes and switches
        on("wallet/paycode/authSource", false, this::paycodeAuthSource);
        on("wallet/paycode/queryPaymentModelList", false, this::cardList);
        on("wallet/paycode/open", false, this::paycodeOpen);
        on("wallet/paycode/close", false, r -> paycodeSwitch(r.wallet, false));
        on("wallet/paycode/generate", false, this::paycodeGenerate);
        on("wallet/paycode/queryOrderToken", false, this::paycodeQueryOrderToken);
        on("wallet/paycode/freePasswordPayOpen", false, r -> freePassword(r, true));
        on("wallet/paycode/freePasswordPayClose", false, r -> freePassword(r, false));
        on("wallet/face/faceScanConfigOpen", false, r -> faceScan(r, true));
        on("wallet/face/faceScanConfigClose", false, r -> faceScan(r, false));
    }

    // certificates and identity ------------------------------------------------------------------

    private JsonObject authSms(Request r) {
        Wallet w = r.wallet;
        Sms sms = sendSms(w.mobile, "authSms");
        JsonObject out = success();
        out.addProperty("kaptchaId", sms.kaptchaId);
        out.addProperty("idCardNoDesc", mask(w.idCardNo, 3, 4));
        out.addProperty("nameDesc", mask(w.name, 0, 1));
        out.addProperty("mobileDesc", mask(w.mobile, 3, 4));
        return out;
    }

    private JsonObject sendCaptcha(Request r) {
        JsonObject out = success();
        out.addProperty("kaptchaId", sendSms(r.wallet.mobile, "sendCaptcha").kaptchaId);
        return out;
    }

    private JsonObject sendBindCardPhoneSms(Request r) {
        String phone = r.str("phoneNumber");
        if (!phone.matches("1\\d{10}")) {
            return failure(CODE_OK, "手机号格式不正确");
        }
        JsonObject out = success();
        out.addProperty("kaptchaId", sendSms(phone, "sendBindCardPhoneSms").kaptchaId);
        return out;
    }

    /**
     * Null when the code sent under kaptchaId to the phone matches (it is used up then), else the cause.
     */
    private String checkSms(String phone, String kaptchaId, String code) {
        for (Sms sms : outbox) {
            if (sms.kaptchaId.equals(kaptchaId) && sms.phone.equals(phone)) {
                if (sms.used || sms.expires < System.currentTimeMillis()) {
                    return "验证码已失效，请重新获取";
                }
                if (!sms.code.equals(code)) {
                    return "短信验证码错误";
                }
                sms.used = true;
                return null;
            }
        }
        return "请先获取短信验证码";
    }

    private String checkIdentity(Request r, String idCardNo) {
        String smsError = checkSms(r.wallet.mobile, r.str("kaptchaId"), r.str("captcha"));
        if (smsError != null) {
            return smsError;
        }
        if (!r.wallet.idCardNo.equalsIgnoreCase(idCardNo)) {
            return "身份证号与实名信息不一致";
        }
        return null;
    }

    private JsonObject generateCert(Request r) {
        String error = checkIdentity(r, r.str("idCardNo"));
        if (error != null) {
            return failure(CODE_VERIFY_FAILED, error);
        }
        return issueCert(r);
    }

    private JsonObject generateCertBySecretKey(Request r) {
        String walletId = secretKeys.get(r.str("secretKey"));
        if (walletId == null || !walletId.equals(r.wallet.walletId)) {
            return failure(CODE_VERIFY_FAILED, "密钥无效或已使用");
        }
        secretKeys.remove(r.str("secretKey"));
        return issueCert(r);
    }

    private JsonObject issueCert(Request r) {
        if (r.deviceNo.isEmpty()) {
            return failure(CODE_REJECTED, "缺少设备号");
        }
        LocalCertificates.IssuedCert issued = certificates.issueWalletCert(r.wallet.walletId, r.deviceNo);
        Cert cert = new Cert();
        cert.deviceNo = r.deviceNo;
        cert.deviceDesc = r.str("deviceDesc");
        cert.osVersion = r.str("osVersion");
        cert.certificate = issued.certificate;
        r.wallet.certs.remove(r.deviceNo);
        r.wallet.certs.put(r.deviceNo, cert);
        JsonObject out = success();
        out.addProperty("deviceNo", r.deviceNo);
        out.addProperty("cerToken", digits(20));
        out.addProperty("pfx", Base64.getEncoder().encodeToString(issued.pkcs12));
        out.addProperty("needIdCardImg", String.valueOf(r.wallet.idCardPictures == null));
        return out;
    }

    private JsonObject queryCertList(Request r) {
        List<Cert> active = new ArrayList<>();
        for (Cert cert : r.wallet.certs.values()) {
            if (cert.active) {
                active.add(cert);
            }
        }
        int limit = r.body.has("limit") ? Math.max(1, r.body.get("limit").getAsInt()) : 20;
        int page = r.body.has("pageIndex") ? Math.max(1, r.body.get("pageIndex").getAsInt()) : 1;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(active.size(), page * limit); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("deviceNo", active.get(i).deviceNo);
            item.addProperty("deviceDesc", active.get(i).deviceDesc);
            item.addProperty("osVersion", active.get(i).osVersion);
            items.add(item);
        }
        JsonObject out = success();
        out.addProperty("totalCount", active.size());
        out.add("certItems", items);
        return out;
    }

    private JsonObject deleteCert(Request r, boolean remove) {
        Cert cert = r.wallet.certs.get(r.str("delDeviceNo"));
        if (cert == null || !cert.active) {
            return failure(CODE_OK, "证书不存在");
        }
        if (remove) {
            r.wallet.certs.remove(cert.deviceNo);
        } else {
            cert.active = false;
        }
        return success();
    }

    /**
     * A passed identity check answers a token with which the pay password may be set anew within ten minutes.
     */
    private String resetToken(Wallet w) {
        String token = "A" + digits(20);
        w.resetTokens.put(token, System.currentTimeMillis() + 10 * 60_000L);
        return token;
    }

    private JsonObject authResult(Wallet w, String error) {
        JsonObject out = error == null ? success() : failure(CODE_AUTH_FAILED, error);
        out.addProperty("authStatus", error == null ? "SUCCESS" : "FAIL");
        if (error == null) {
            out.addProperty("token", resetToken(w));
        }
        return out;
    }

    private JsonObject authUser(Request r) {
        return authResult(r.wallet, checkIdentity(r, r.str("idCardNo")));
    }

    private JsonObject authSingleIdCardNo(Request r) {
        return authResult(r.wallet, r.wallet.idCardNo.equalsIgnoreCase(r.str("idCardNo")) ? null : "身份证号与实名信息不一致");
    }

    private JsonObject authPerson(Request r) {
        String photo = r.str("photo");
        if (!isBase64(photo)) {
            return authResult(r.wallet, "人像照片无效");
        }
        r.wallet.personPhoto = photo;
        return authResult(r.wallet, null);
    }

    private Card boundCardWithPhone(Wallet w, String phone) {
        for (Card card : w.cards.values()) {
            if ("SUCCESS".equals(card.status) && card.phone.equals(phone)) {
                return card;
            }
        }
        return null;
    }

    private JsonObject authBindCardPhoneSms(Request r) {
        String phone = r.str("phoneNumber");
        if ("FORGETPASSWORD".equals(r.str("businessType")) && boundCardWithPhone(r.wallet, phone) == null) {
            return authResult(r.wallet, "手机号与银行卡预留手机号不一致");
        }
        return authResult(r.wallet, checkSms(phone, r.str("kaptchaId"), r.str("captcha")));
    }

    private JsonObject queryPersonAuthStatus(Request r) {
        JsonObject out = success();
        out.addProperty("personAuthStatus", r.wallet.personPhoto != null ? "SUCCESS" : "NONE");
        out.addProperty("enableFaceAuth", r.wallet.personPhoto != null);
        return out;
    }

    private JsonObject realNameInfo(Request r) {
        Wallet w = r.wallet;
        JsonObject out = success();
        out.addProperty("nameDesc", mask(w.name, 0, 1));
        out.addProperty("idCardNoDesc", mask(w.idCardNo, 3, 4));
        out.addProperty("idCardType", "ID_CARD");
        out.addProperty("idCardValidity", w.idCardPictures == null ? "" : str(w.idCardPictures, "period"));
        out.addProperty("nationality", w.idCardPictures == null ? "" : str(w.idCardPictures, "nation"));
        out.addProperty("idCardPicStatus", w.idCardPictures == null ? "NONE" : "已上传");
        return out;
    }

    private JsonObject sensetimeLimit(Request r) {
        return r.wallet.faceTries < PASSWORD_TRIES ? success() : failure(CODE_OK, "今日人像认证次数已用完");
    }

    private JsonObject sensetimeReport(Request r) {
        r.wallet.faceTries++;
        r.wallet.livenessReports.add(r.body);
        return success();
    }

    // agreements and tracker -----------------------------------------------------------------------

    private JsonObject agreementQuery(Request r) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> entry : agreements.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getKey());
            item.addProperty("url", "https://" + r.host + "/wallet/agreement/page/" + entry.getKey());
            item.addProperty("title", entry.getValue()[0]);
            item.addProperty("tips", entry.getValue()[1]);
            item.addProperty("confirm", r.wallet.confirmedAgreements.contains(entry.getKey()));
            item.addProperty("readTheWhole", true);
            list.add(item);
        }
        JsonObject out = success();
        out.add("agreements", list);
        return out;
    }

    private JsonObject agreementConfirm(Request r) {
        String id = r.str("agreementId");
        if (!agreements.containsKey(id)) {
            return failure(CODE_OK, "协议不存在");
        }
        r.wallet.confirmedAgreements.add(id);
        return success();
    }

    private JsonObject trackerConfig() {
        JsonObject out = success();
        out.addProperty("uploadStatus", trackerUpload ? "YES" : "NO");
        out.addProperty("uploadSize", trackerUpload ? trackerBatchSize : 0);
        return out;
    }

    private JsonObject trackerReport(Request r) {
        if (!trackerUpload) {
            return failure(CODE_OK, "上传已关闭");
        }
        JsonArray logs;
        try {
            logs = JsonParser.parseString(r.str("logs")).getAsJsonArray();
        } catch (Exception e) {
            return failure(CODE_OK, "logs无效");
        }
        for (JsonElement point : logs) {
            trackerPoints.add(point.getAsJsonObject());
        }
        return success();
    }

    // tokens ---------------------------------------------------------------------------------------

    private ClientToken token(Request r) {
        ClientToken token = tokens.get(r.str("token"));
        return token != null && token.walletId.equals(r.wallet.walletId) ? token : null;
    }

    private JsonObject validateAndQueryInfo(Request r) {
        ClientToken token = token(r);
        if (token == null || token.used) {
            JsonObject out = failure(CODE_REJECTED, token == null ? "token无效" : "token已使用");
            out.addProperty("tokenStatus", "INVALID");
            return out;
        }
        Wallet w = r.wallet;
        JsonObject out = success();
        out.addProperty("tokenStatus", "SUCCESS");
        out.addProperty("businessType", token.businessType);
        out.addProperty("requestId", token.requestId);
        out.addProperty("amount", token.amount);
        out.addProperty("walletId", w.walletId);
        out.addProperty("remark", token.remark);
        out.addProperty("paymentModel", "ALL");
        out.addProperty("availBankCardType", "ALL");
        out.addProperty("payAuthType", w.faceScan ? "FACE_SCAN" : "PAY_PASSWORD");
        out.addProperty("hasPassword", w.passwordHash != null);
        out.add("bindCards", cards(w));
        JsonArray authItems = new JsonArray();
        for (String id : agreements.keySet()) {
            if (!w.confirmedAgreements.contains(id)) {
                authItems.add("AGREEMENT_CONFIRM");
                break;
            }
        }
        out.add("authItems", authItems);
        JsonObject order = new JsonObject();
        order.addProperty("remark", token.remark);
        order.addProperty("subsidyTips", "");
        out.add("onlinePayOrder", order);
        out.add("appPayOrder", order.deepCopy());
        JsonObject withholding = new JsonObject();
        withholding.addProperty("feeAmount", "0.00");
        out.add("withholdingOrder", withholding);
        out.add("wallet", walletInfo(w));
        out.add("walletSafety", safety(w));
        return out;
    }

    private JsonObject walletInfo(Wallet w) {
        JsonObject out = success();
        out.addProperty("walletId", w.walletId);
        out.addProperty("balance", w.balance.toPlainString());
        out.addProperty("idCardNoDesc", mask(w.idCardNo, 3, 4));
        out.addProperty("nameDesc", mask(w.name, 0, 1));
        out.addProperty("mobileDesc", mask(w.mobile, 3, 4));
        return out;
    }

    private JsonObject safety(Wallet w) {
        JsonObject out = new JsonObject();
        out.addProperty("enableFaceScan", w.personPhoto != null);
        out.addProperty("switchFaceScan", w.faceScan);
        out.addProperty("enableFreePassword", w.payCodeOpen);
        out.addProperty("switchFreePassword", w.freePassword);
        return out;
    }

    private JsonObject urlCheck(Request r) {
        String url = r.str("url");
        JsonObject out;
        try {
            java.net.URI uri = new java.net.URI(url);
            out = webPayHosts.contains(uri.getHost()) ? success() : failure(CODE_OK, "该页面不允许打开");
        } catch (Exception e) {
            out = failure(CODE_OK, "地址无效");
        }
        out.addProperty("url", url);
        return out;
    }

    // password -------------------------------------------------------------------------------------

    /**
     * The six digits of a password sent as des3Encrypt(digit, walletId, walletId) parts joined by ';', or null.
     */
    static String openPassword(String sent, String walletId) {
        if (sent == null || sent.isEmpty()) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        try {
            byte[] key = walletId.getBytes(StandardCharsets.UTF_8);
            for (String part : sent.split(";")) {
                Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"),
                        new IvParameterSpec(Arrays.copyOf(key, 8)));
                digits.append(new String(des.doFinal(Base64.getMimeDecoder().decode(part)), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
        return digits.toString().matches("\\d{6}") ? digits.toString() : null;
    }

    private byte[] hash(byte[] salt, String walletId, String digits) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        sha.update(walletId.getBytes(StandardCharsets.UTF_8));
        return sha.digest(digits.getBytes(StandardCharsets.UTF_8));
    }

    private void storePassword(Wallet w, String digits) throws Exception {
        w.passwordSalt = new byte[16];
        random.nextBytes(w.passwordSalt);
        w.passwordHash = hash(w.passwordSalt, w.walletId, digits);
        w.passwordErrors = 0;
    }

    /**
     * Checks a sent password against the stored hash; null when right, else the failure answer (wrong, locked or
     * not set), counting the error.
     */
    private JsonObject checkPassword(Wallet w, String sent) throws Exception {
        if (w.passwordHash == null) {
            return failure(CODE_OK, "尚未设置支付密码");
        }
        if (w.passwordErrors >= PASSWORD_TRIES) {
            JsonObject out = failure(CODE_WRONG_PASSWORD, "支付密码已锁定");
            out.addProperty("errorCount", w.passwordErrors);
            return out;
        }
        String digits = openPassword(sent, w.walletId);
        if (digits != null && MessageDigest.isEqual(w.passwordHash, hash(w.passwordSalt, w.walletId, digits))) {
            w.passwordErrors = 0;
            return null;
        }
        w.passwordErrors++;
        JsonObject out = failure(CODE_WRONG_PASSWORD, w.passwordErrors >= PASSWORD_TRIES ? "支付密码已锁定"
                : "支付密码错误，还可尝试" + (PASSWORD_TRIES - w.passwordErrors) + "次");
        out.addProperty("errorCount", w.passwordErrors);
        return out;
    }

    private JsonObject passwordSaved() {
        JsonObject out = success();
        out.addProperty("safeStatus", "SUCCESS");
        return out;
    }

    private JsonObject setTradePassword(Request r) throws Exception {
        if (r.wallet.passwordHash != null) {
            return failure(CODE_OK, "支付密码已设置");
        }
        String digits = openPassword(r.str("payPassWord"), r.wallet.walletId);
        if (digits == null) {
            return failure(CODE_OK, "支付密码格式不正确");
        }
        storePassword(r.wallet, digits);
        return passwordSaved();
    }

    private JsonObject setPasswordForgotten(Request r) throws Exception {
        Long expires = r.wallet.resetTokens.get(r.str("token"));
        if (expires == null || expires < System.currentTimeMillis()) {
            return failure(CODE_AUTH_FAILED, "请先完成身份验证");
        }
        String digits = openPassword(r.str("payPassWord"), r.wallet.walletId);
        if (digits == null) {
            return failure(CODE_OK, "支付密码格式不正确");
        }
        r.wallet.resetTokens.remove(r.str("token"));
        storePassword(r.wallet, digits);
        return passwordSaved();
    }

    private JsonObject changePassword(Request r) throws Exception {
        JsonObject wrong = checkPassword(r.wallet, r.str("originalPayPassWord"));
        if (wrong != null) {
            return wrong;
        }
        String digits = openPassword(r.str("payPassWord"), r.wallet.walletId);
        if (digits == null) {
            return failure(CODE_OK, "支付密码格式不正确");
        }
        storePassword(r.wallet, digits);
        return passwordSaved();
    }

    private JsonObject checkTradePassword(Request r) throws Exception {
        JsonObject wrong = checkPassword(r.wallet, r.str("payPassWord"));
        return wrong != null ? wrong : passwordSaved();
    }

    private JsonObject validateForMerchant(Request r) throws Exception {
        ClientToken token = token(r);
        if (token == null || token.used) {
            return failure(CODE_REJECTED, "token无效");
        }
        JsonObject out;
        if ("FACE_SCAN".equals(r.str("authType")) || "FORCE_FACE_SCAN".equals(r.str("authType"))) {
            out = isBase64(r.str("facePhoto")) ? success() : failure("EJ0000312", "人像照片无效");
        } else {
            JsonObject wrong = checkPassword(r.wallet, r.str("payPassWord"));
            out = wrong != null ? wrong : success();
        }
        // a wrong password or an unrecognised face may be tried again with the same token, as at the checkout
        token.used = !CODE_WRONG_PASSWORD.equals(str(out, "code")) && !"EJ0000312".equals(str(out, "code"));
        out.addProperty("orderStatus", "SUCCESS".equals(str(out, "status")) ? "SUCCESS" : "FAIL");
        out.addProperty("merchantId", r.wallet.merchantId);
        out.addProperty("walletId", r.wallet.walletId);
        out.addProperty("errorCount", String.valueOf(r.wallet.passwordErrors));
        out.addProperty("freezeCount", String.valueOf(PASSWORD_TRIES));
        return out;
    }

    // cards ----------------------------------------------------------------------------------------

    private JsonArray cards(Wallet w) {
        JsonArray list = new JsonArray();
        boolean first = true;
        for (Card card : w.cards.values()) {
            if (!"SUCCESS".equals(card.status)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", card.id);
            item.addProperty("bankCardNumberDesc", mask(card.number, 4, 4));
            item.addProperty("bankCode", card.bankCode);
            item.addProperty("nameDesc", mask(w.name, 0, 1));
            item.addProperty("bankCardType", card.cardType);
            item.addProperty("bankName", card.bankName);
            item.addProperty("bindStatus", card.status);
            item.addProperty("phoneNumber", mask(card.phone, 3, 4));
            item.addProperty("availBankCardType", "ALL");
            item.addProperty("createDateTime", card.created);
            item.addProperty("active", true);
            item.addProperty("defaultCard", first);
            item.addProperty("isSupportCredit", "CREDIT_CARD".equals(card.cardType));
            item.addProperty("usable", true);
            item.addProperty("needKaptcha", false);
            item.addProperty("idCardNum", mask(w.idCardNo, 3, 4));
            list.add(item);
            first = false;
        }
        return list;
    }

    private JsonObject cardList(Request r) {
        JsonObject out = success();
        out.addProperty("queryStatus", "SUCCESS");
        out.addProperty("balance", r.wallet.balance.toPlainString());
        out.addProperty("availBankCardType", "ALL");
        out.add("bindCards", cards(r.wallet));
        return out;
    }

    private JsonObject queryBindCardByToken(Request r) {
        Card card = r.wallet.cards.get(r.str("bindCardId"));
        if (card == null || !"SUCCESS".equals(card.status)) {
            return failure(CODE_OK, "银行卡不存在");
        }
        // a bound card pays with the pay password; the SMS confirmation (KAPTCHA_AUTH) stays for callers that ask for it
        JsonObject out = success();
        out.addProperty("needKaptcha", false);
        return out;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JsonObject cardAnswer(Card card, JsonObject out) {
        out.addProperty("bindCardId", card.id);
        out.addProperty("bindStatus", card.status);
        out.addProperty("cardType", card.cardType);
        out.addProperty("bankName", card.bankName);
        return out;
    }

    private JsonObject bindCardSubmit(Request r) {
        String number = r.str("bankCardNumber").replace(" ", "");
        String phone = r.str("phoneNumber");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return failure(CODE_OK, "银行卡号不正确");
        }
        if (!phone.matches("1\\d{10}")) {
            return failure(CODE_OK, "手机号格式不正确");
        }
        for (Card card : r.wallet.cards.values()) {
            if (card.number.equals(number) && "SUCCESS".equals(card.status)) {
                return cardAnswer(card, failure(CODE_CARD_BOUND, "该银行卡已绑定"));
            }
        }
        // a new submission of the same card replaces the one still waiting for its code
        r.wallet.cards.values().removeIf(pending -> pending.number.equals(number) && !"SUCCESS".equals(pending.status));
        Card card = new Card();
        card.id = "C" + digits(16);
        card.number = number;
        card.phone = phone;
        // card numbers of the two big card schemes' credit ranges count as credit cards here
        card.cardType = number.startsWith("4") || number.startsWith("5") ? "CREDIT_CARD" : "DEBIT_CARD";
        boolean allowCredit = r.body.has("allowCredit") && r.body.get("allowCredit").getAsBoolean();
        if ("CREDIT_CARD".equals(card.cardType) && !allowCredit) {
            return failure(CODE_OK, "暂不支持信用卡");
        }
        card.bankCode = number.substring(0, 6);
        card.bankName = "银行卡(" + card.bankCode + ")";
        r.wallet.cards.put(card.id, card);
        JsonObject out = cardAnswer(card, success());
        out.addProperty("kaptchaId", sendSms(phone, "bindCard:" + card.id).kaptchaId);
        return out;
    }

    private JsonObject bindCardConfirm(Request r) {
        Card card = r.wallet.cards.get(r.str("bindCardId"));
        if (card == null) {
            return failure(CODE_OK, "绑卡申请不存在");
        }
        if ("CREDIT_CARD".equals(card.cardType)
                && (!r.str("bankCardCvv").matches("\\d{3}") || r.str("bankCardExpireYear").isEmpty()
                || r.str("bankCardExpireMonth").isEmpty())) {
            return cardAnswer(card, failure(CODE_OK, "请填写信用卡有效期和安全码"));
        }
        Sms sms = null;
        for (Sms sent : outbox) {
            if (sent.purpose.equals("bindCard:" + card.id)) {
                sms = sent;
            }
        }
        String error = sms == null ? "请先获取短信验证码" : checkSms(card.phone, sms.kaptchaId, r.str("kaptchaCode"));
        if (error != null) {
            return cardAnswer(card, failure(CODE_AUTH_FAILED, error));
        }
        card.status = "SUCCESS";
        card.expireYear = r.str("bankCardExpireYear");
        card.expireMonth = r.str("bankCardExpireMonth");
        JsonObject out = cardAnswer(card, success());
        if ("FORGETPASSWORD".equals(r.str("businessType"))) {
            out.addProperty("token", resetToken(r.wallet));
        }
        return out;
    }

    private JsonObject bindQueryResult(Request r) {
        Card card = r.wallet.cards.get(r.str("bindCardId"));
        if (card == null) {
            return failure(CODE_OK, "绑卡申请不存在");
        }
        JsonObject out = cardAnswer(card, success());
        out.addProperty("bindStatus", card.status);
        return out;
    }

    private JsonObject unbind(Request r) {
        Card card = r.wallet.cards.get(r.str("bindCardId"));
        if (card == null || !"SUCCESS".equals(card.status)) {
            return failure(CODE_OK, "银行卡不存在");
        }
        r.wallet.cards.remove(card.id);
        return cardAnswer(card, success());
    }

    // ID card --------------------------------------------------------------------------------------

    private JsonObject idCardPicSubmit(Request r) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "SUCCESS");
        if (!isBase64(r.str("frontBase64")) || !isBase64(r.str("backBase64"))) {
            out.addProperty("orderStatus", "FAIL");
            out.addProperty("tipsMessage", "请上传身份证正反面照片");
        } else if (!r.wallet.idCardNo.equalsIgnoreCase(r.str("idCardNumber"))) {
            out.addProperty("orderStatus", "FAIL");
            out.addProperty("tipsMessage", "身份证号与实名信息不一致");
        } else {
            r.wallet.idCardPictures = r.body;
            out.addProperty("orderStatus", "SUCCESS");
            out.addProperty("tipsMessage", "身份证照片已提交");
        }
        return out;
    }

    private JsonObject ocrIdentify(Request r) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "SUCCESS");
        if (!isBase64(r.str("imageBase64"))) {
            out.addProperty("orderStatus", "FAIL");
            return out;
        }
        r.wallet.ocrSubmissions.add(r.body);
        // no character recognition here: the side read is answered from the wallet's own records
        String id = r.wallet.idCardNo;
        JsonObject stored = r.wallet.idCardPictures == null ? r.wallet.idCardRecord : r.wallet.idCardPictures;
        out.addProperty("orderStatus", "SUCCESS");
        out.addProperty("idCardNumber", id);
        if (id.length() == 18) {
            out.addProperty("birthday", id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14));
            out.addProperty("sex", (id.charAt(16) - '0') % 2 == 1 ? "男" : "女");
        }
        for (String key : Arrays.asList("address", "issue", "nation", "period")) {
            out.addProperty(key, str(stored, key));
        }
        return out;
    }

    // payments -------------------------------------------------------------------------------------

    private JsonObject payConfirm(Request r) throws Exception {
        ClientToken token = token(r);
        if (token == null || token.used) {
            return failure(CODE_REJECTED, "订单token无效");
        }
        String payAuthType = r.str("payAuthType");
        JsonObject out;
        if ("KAPTCHA_AUTH".equals(payAuthType)) {
            Card card = r.wallet.cards.get(r.str("bindCardId"));
            if (card == null || !"SUCCESS".equals(card.status)) {
                return failure(CODE_OK, "银行卡不存在");
            }
            token.pendingSms = sendSms(card.phone, "pay:" + token.token);
            out = success();
            out.addProperty("resultStatus", "NEED_KAPTCHA");
            out.addProperty("payAuthType", "KAPTCHA_AUTH");
            return out;
        }
        if ("FACE_SCAN".equals(payAuthType) || "FORCE_FACE_SCAN".equals(payAuthType)) {
            if (!isBase64(r.str("facePhoto"))) {
                return failure("EJ0000312", "人像照片无效");
            }
        } else {
            JsonObject wrong = checkPassword(r.wallet, r.str("payPassWord"));
            if (wrong != null) {
                wrong.addProperty("payAuthType", payAuthType);
                return wrong;
            }
        }
        token.used = true;
        out = success();
        out.addProperty("payAuthType", payAuthType);
        out.addProperty("resultStatus", "FAIL");
        out.addProperty("cause", NOT_PAID);
        out.addProperty("errorMessage", NOT_PAID);
        return out;
    }

    private JsonObject paySubmitKaptcha(Request r) {
        ClientToken token = token(r);
        if (token == null || token.used || token.pendingSms == null) {
            return failure(CODE_REJECTED, "订单token无效");
        }
        String error = checkSms(token.pendingSms.phone, token.pendingSms.kaptchaId, r.str("kaptchaCode"));
        JsonObject out;
        if (error != null) {
            out = failure(CODE_AUTH_FAILED, error);
        } else {
            token.used = true;
            out = success();
            out.addProperty("errorMessage", NOT_PAID);
            out.addProperty("cause", NOT_PAID);
        }
        out.addProperty("payStatus", "FAIL");
        return out;
    }

    private JsonObject silenceRescindSubmit(Request r) {
        if (token(r) == null || !isBase64(r.str("facePhoto"))) {
            return failure(CODE_OK, "解约验证未通过");
        }
        r.wallet.freePassword = false;
        return success();
    }

    // pay codes and switches -------------------------------------------------------------------------

    private JsonObject paycodeAuthSource(Request r) {
        Wallet w = r.wallet;
        JsonObject out = success();
        out.add("wallet", walletInfo(w));
        out.add("authItems", new JsonArray());
        out.addProperty("hasPassword", w.passwordHash != null);
        out.addProperty("hasWithoutCode", String.valueOf(w.freePassword));
        out.addProperty("withoutCodeStatus", w.freePassword ? "OPEN" : "CLOSE");
        return out;
    }

    private JsonObject paycodeSwitch(Wallet w, boolean open) {
        w.payCodeOpen = open;
        if (!open) {
            w.payCodes.clear();
        }
        JsonObject out = success();
        out.addProperty("payCodeSwitch", open ? "OPEN" : "CLOSE");
        return out;
    }

    private JsonObject paycodeOpen(Request r) throws Exception {
        JsonObject wrong = checkPassword(r.wallet, r.str("payPassWord"));
        return wrong != null ? wrong : paycodeSwitch(r.wallet, true);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(millis));
    }

    private JsonObject paycodeGenerate(Request r) {
        Wallet w = r.wallet;
        if (!w.payCodeOpen) {
            JsonObject out = failure(CODE_PAYCODE_CLOSED, "付款码业务未开通");
            out.addProperty("payCodeSwitch", "CLOSE");
            return out;
        }
        long now = System.currentTimeMillis();
        long show = 60_000L;
        w.payCodes.values().removeIf(expires -> expires <= now);
        JsonArray codes = new JsonArray();
        // ten codes, so a batch outlasts the five minutes the wallet keeps in reserve before asking for more
        for (int i = 0; i < 10; i++) {
            String code = "28" + digits(16);
            long expires = now + (i + 1) * show;
            w.payCodes.put(code, expires);
            JsonObject item = new JsonObject();
            item.addProperty("codeData", code);
            item.addProperty("expireTime", time(expires));
            codes.add(item);
        }
        JsonObject out = success();
        out.addProperty("currentTime", time(now));
        out.addProperty("createTime", time(now));
        out.addProperty("expireTime", time(now + 10 * show));
        out.addProperty("eachShowTime", show);
        out.addProperty("payCodeSwitch", "OPEN");
        out.add("payCodes", codes);
        return out;
    }

    private JsonObject paycodeQueryOrderToken(Request r) {
        Wallet w = r.wallet;
        if (!w.payCodeOpen) {
            JsonObject out = failure(CODE_PAYCODE_CLOSED, "付款码业务未开通");
            out.addProperty("payCodeSwitch", "CLOSE");
            return out;
        }
        JsonObject out = success();
        out.addProperty("payCodeSwitch", "OPEN");
        out.addProperty("nextInterval", 3000L);
        out.add("passwordFreeOrderList", new JsonArray());
        if (!w.scannedPayCodes.isEmpty()) {
            ClientToken token = w.scannedPayCodes.remove(w.scannedPayCodes.keySet().iterator().next());
            out.addProperty("token", token.token);
            out.addProperty("merchantOrderId", token.requestId);
        } else {
            out.addProperty("token", "");
        }
        return out;
    }

    private JsonObject freePassword(Request r, boolean open) {
        if (open && !isBase64(r.str("facePhoto"))) {
            return failure(CODE_OK, "人像照片无效");
        }
        r.wallet.freePassword = open;
        JsonObject out = success();
        out.addProperty("withoutCodeStatus", open ? "OPEN" : "CLOSE");
        return out;
    }

    private JsonObject faceScan(Request r, boolean open) {
        if (open && !isBase64(r.str("facePhoto"))) {
            return failure(CODE_OK, "人像照片无效");
        }
        r.wallet.faceScan = open;
        JsonObject out = success();
        out.addProperty("faceScanSwitch", open ? "OPEN" : "CLOSE");
        out.addProperty("deviceNo", r.deviceNo);
        out.addProperty("merchantId", r.wallet.merchantId);
        out.addProperty("walletId", r.wallet.walletId);
        return out;
    }

    // helpers ----------------------------------------------------------------------------------------

    private Sms sendSms(String phone, String purpose) {
        Sms sms = new Sms(phone, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)), "Q" + digits(16), purpose);
        outbox.add(sms);
        return sms;
    }

    private String digits(int count) {
        StringBuilder out = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            out.append(random.nextInt(10));
        }
        return out.toString();
    }

    static JsonObject success() {
        JsonObject out = new JsonObject();
        out.addProperty("code", CODE_OK);
        out.addProperty("status", "SUCCESS");
        return out;
    }

    static JsonObject failure(String code, String cause) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("status", "FAIL");
        out.addProperty("cause", cause);
        return out;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String or(String first, String second) {
        return first != null && !first.isEmpty() ? first : second == null ? "" : second;
    }

    private static boolean isBase64(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            return Base64.getMimeDecoder().decode(text).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String mask(String text, int head, int tail) {
        if (text == null || text.length() <= head + tail) {
            return text;
        }
        return text.substring(0, head) + String.join("", Collections.nCopies(text.length() - head - tail, "*"))
                + text.substring(text.length() - tail);
    }
}
