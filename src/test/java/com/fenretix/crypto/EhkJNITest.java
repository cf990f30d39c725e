/*
 * Round-trips wallet messages between EhkJNI and a platform side built from standard JCA calls.
 * The first test sends a request through bothEncrypt and opens it as the platform would: RSA-OAEP
 * unwraps the AES key, AES-GCM opens the body, and SHA256withRSA checks the signature. It then
 * seals a signed answer with the same key and checks what decrypt and verify return. The second
 * test checks hmac and the AES pair, and compares des3Encrypt with a JCA DESede decryption. Keys
 * and certificates come from Base64 fixtures under /crypto on the test classpath.
 */
package com.fenretix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** The wallet side through EhkJNI, the platform side with plain JCA as a server would do it. */
@RunWith(RobolectricTestRunner.class)
public class EhkJNITest {

    /**
     * Device number passed to each EhkJNI call that takes one; the decrypt call made with a
     * different value is expected to return an error code.
     */
    private static final String DEVICE_NO = "a1b2c3d4e5f60718";

    /**
     * Loads /crypto/<name>.b64 and decodes it with the MIME decoder, which skips line breaks in
     * the text; a missing resource gives a null stream, so the read throws.
     */
    private static byte[] read(String name) throws Exception {
        // fixtures made with keytool, kept as Base64 text (test resources are filtered)
        try (InputStream in = EhkJNITest.class.getResourceAsStream("/crypto/" + name + ".b64")) {
            return Base64.getMimeDecoder().decode(in.readAllBytes());
        }
    }

    /**
     * One password opens both the PKCS12 store and its key entry under the alias platform.
     */
    private static PrivateKey platformKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(read("platform.p12")), "platform".toCharArray());
        return (PrivateKey) ks.getKey("platform", "platform".toCharArray());
    }

    /**
     * Signs the UTF-8 bytes of text and returns the signature as standard Base64, the same form
     * the sign fields carry.
     */
    private static String sign(PrivateKey key, String text) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * The tag is 128 bits, so encryption appends 16 bytes to the ciphertext and decryption expects
     * them at its end.
     */
    private static Cipher gcm(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    /**
     * bothEncrypt returns a map whose body is a JSON object with secret, data, cert and sign
     * fields, plus a secret_aes entry that is needed later to open the reply; an errorCode key
     * marks failure.
     */
    @Test
    public void requestOpensOnPlatformSideAndSealedResponseOpensForWallet() throws Exception {
        byte[] pfx = read("wallet.p12");
        byte[] x509 = read("platform.cer");
        String request = "{\"walletId\":\"W1\",\"token\":\"t\"}";

        Map<String, Object> sent = EhkJNI.bothEncrypt(pfx, x509, DEVICE_NO, request);
        assertFalse(sent.containsKey("errorCode"));

        // platform side: open the key with its private key, the body with the key, check the wallet's signature
        JSONObject body = new JSONObject((String) sent.get("body"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-256 is named both for the OAEP digest and for MGF1, since the JCA default for
        // OAEPPadding uses SHA-1 and would fail to unwrap the key.
        rsa.init(Cipher.DECRYPT_MODE, platformKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(body.getString("secret")));
        byte[] data = Base64.getDecoder().decode(body.getString("data"));
        // The data field is the IV followed by the ciphertext: for example, 40 bytes of data give
        // a 12-byte IV and 28 bytes of ciphertext, of which 16 are the tag, leaving 12 bytes of
        // plain text.
        String opened = new String(gcm(Cipher.DECRYPT_MODE, aesKey, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        assertEquals(request, opened);
        Signature check = Signature.getInstance("SHA256withRSA");
        // The signature is checked with the public key from the certificate the wallet placed in
        // the cert field, over the opened plain text rather than the ciphertext.
        check.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(body.getString("cert")))));
        check.update(opened.getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(body.getString("sign"))));

        // platform side: a signed answer sealed with the request's key opens with decrypt and the request's secret_aes
        String answer = "{\"code\":\"200\",\"status\":\"SUCCESS\"}";
        // The answer is wrapped as a data and sign pair, with sign covering exactly the data
        // string.
        String signed = new JSONObject().put("data", answer).put("sign", sign(platformKey(), answer)).toString();
        // A fresh 12-byte IV goes in front of the ciphertext, the same layout the request used.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, aesKey, iv).doFinal(signed.getBytes(StandardCharsets.UTF_8));
        byte[] wire = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, wire, 0, 12);
        System.arraycopy(sealed, 0, wire, 12, sealed.length);
        // decrypt is given the request's secret_aes, not the raw AES key, and is expected to
        // return the inner data as body and verify as the string true.
        Map<String, Object> received = EhkJNI.decrypt(pfx, x509, DEVICE_NO, (String) sent.get("secret_aes"),
                Base64.getEncoder().encodeToString(wire));
        assertEquals(answer, received.get("body"));
        assertEquals("true", received.get("verify"));
        // another wallet's key cannot open the answer
        assertEquals("RSE002000", EhkJNI.decrypt(pfx, x509, "wrong", (String) sent.get("secret_aes"), "").get("errorCode"));

        // a signed plain answer passes verify; a tampered one does not; an unsigned one has no identifier
        Map<String, Object> plain = EhkJNI.verify(x509, signed);
        assertEquals("true", plain.get("verify"));
        assertEquals(answer, plain.get("body"));
        // One changed character in data, with the old sign kept, makes verify report the string
        // false rather than an error code.
        String tampered = new JSONObject(signed).put("data", answer.replace("SUCCESS", "SUCCES5")).toString();
        assertEquals("false", EhkJNI.verify(x509, tampered).get("verify"));
        assertEquals("RSE020003", EhkJNI.verify(x509, new JSONObject().put("data", answer).toString()).get("errorCode"));
    }

    @Test
    public void hmacAesAndDes3() throws Exception {
        // hmac must give the same output for the same input, 64 lowercase hex characters (32
        // bytes), and a different result when the wallet id in the text changes.
        String h = EhkJNI.hmac("wallet_W1_sdk");
        assertEquals(h, EhkJNI.hmac("wallet_W1_sdk"));
        assertTrue(h.matches("[0-9a-f]{64}"));
        assertNotEquals(h, EhkJNI.hmac("wallet_W2_sdk"));

        String key = "0123456789abcdef";
        // A 16-character key; the encrypted text must differ from the input and decrypt back
        // exactly.
        String crypt = EhkJNI.aesEncrypt(key, "286951234567890123");
        assertNotEquals("286951234567890123", crypt);
        assertEquals("286951234567890123", EhkJNI.aesDecrypt(key, crypt));

        // the server opens each password digit with the walletId as key and IV
        String walletId = "1001202312345678";
        // The walletId serves as both key and IV, with an empty fourth argument; the result is
        // Base64 text.
        String digit = EhkJNI.des3Encrypt("7", walletId, walletId, "");
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // Arrays.copyOf pads with zeros or cuts: the 16-byte id gets 8 zero bytes appended to
        // reach the 24-byte DESede key, and only its first 8 bytes form the CBC IV.
        des.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(walletId.getBytes(StandardCharsets.UTF_8), 24), "DESede"),
                new IvParameterSpec(Arrays.copyOf(walletId.getBytes(StandardCharsets.UTF_8), 8)));
        assertEquals("7", new String(des.doFinal(Base64.getDecoder().decode(digit)), StandardCharsets.UTF_8));
    }
}
