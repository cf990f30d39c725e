package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the wallet platform's side of the message scheme of {@code com.fenretix.crypto.EhkJNI}: opens a request
 * {@code {"secret", "data", "sign"?, "cert"?}} with the platform key and checks the wallet's signature; answers signed
 * {@code {"data": json, "sign"}} or, for a signed request asking for it, sealed {@code {"data": AES-GCM(K, signed)}}.
 */
final class WalletEnvelope {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What a request carried: the JSON text, the AES key when it came encrypted, the wallet certificate it was signed
     * with and whether the signature holds.
     */
    static final class Opened {
        String json;
        byte[] key;
        X509Certificate cert;
        boolean signatureValid;

        boolean encrypted() {
            return key != null;
        }

        boolean signed() {
            return cert != null;
        }
    }

    private WalletEnvelope() {
    }

    /**
     * Opens the raw request body; a body that is not an encrypted envelope is taken as plain JSON. Throws when an
     * envelope cannot be opened with the platform key.
     */
    static Opened open(String raw, PrivateKey platformKey) throws Exception {
        Opened opened = new Opened();
        JsonObject envelope = null;
        try {
            envelope = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception ignored) {
        }
        if (envelope == null || !envelope.has("secret") || !envelope.has("data")) {
            opened.json = raw;
            return opened;
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, platformKey, oaep());
        opened.key = rsa.doFinal(b64(envelope.get("secret").getAsString()));
        byte[] sealed = b64(envelope.get("data").getAsString());
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(opened.key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        opened.json = new String(gcm.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        if (envelope.has("sign") && envelope.has("cert")) {
            opened.cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(b64(envelope.get("cert").getAsString())));
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(opened.cert.getPublicKey());
            check.update(opened.json.getBytes(StandardCharsets.UTF_8));
            opened.signatureValid = check.verify(b64(envelope.get("sign").getAsString()));
        }
        return opened;
    }

    /**
     * {"data": answer, "sign": SHA256withRSA(platform key, answer)}.
     */
    static String signed(String answer, PrivateKey platformKey) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(platformKey);
        signature.update(answer.getBytes(StandardCharsets.UTF_8));
        JsonObject out = new JsonObject();
        out.addProperty("data", answer);
        out.addProperty("sign", Base64.getEncoder().encodeToString(signature.sign()));
        return out.toString();
    }

    /**
     * {"data": Base64(IV + AES-GCM(key, signed answer))}.
     */
    static String sealed(String answer, PrivateKey platformKey, byte[] key) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = gcm.doFinal(signed(answer, platformKey).getBytes(StandardCharsets.UTF_8));
        byte[] wire = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, wire, 0, iv.length);
        System.arraycopy(sealed, 0, wire, iv.length, sealed.length);
        JsonObject out = new JsonObject();
        out.addProperty("data", Base64.getEncoder().encodeToString(wire));
        return out.toString();
    }

    private static byte[] b64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    private static OAEPParameterSpec oaep() {
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    }
}
