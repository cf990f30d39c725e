/*
 * Makes a certificate authority and a TLS identity in memory: a self-signed platform certificate,
 * which issues device certificates packed as PKCS#12 and verifies the certificates requests bring,
 * and a second, separate self-signed TLS certificate for the given hosts, used by serverContext
 * and trusted by clientContext. Keys are never read from or written to disk, so each instance has
 * new keys.
 */
package stubs.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the wallet platform's certificate authority and for the public TLS certificate of its hosts (neither can
 * be had here). Made fresh at each start: the platform key pair and certificate (it signs answers and issues the
 * devices' wallet certificates) and a TLS certificate for the wallet hosts and 127.0.0.1. {@link #trustInJvm()} makes
 * this JVM's HTTPS clients trust that TLS certificate besides the JDK's own roots.
 */
public final class LocalCertificates {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The TLS certificates of every local server this JVM has started: servers started earlier (by the launcher, by
     * another test) stay trusted when a new one starts.
     */
    private static final List<X509Certificate> TRUSTED = new ArrayList<>();

    private final KeyPair platformKeys;
    private final X509Certificate platformCert;
    private final KeyPair tlsKeys;
    private final X509Certificate tlsCert;

    LocalCertificates(List<String> tlsHosts) {
        try {
            platformKeys = newKeyPair();
            X500Name platform = new X500Name("CN=Local Wallet Platform");
            platformCert = sign(platform, platformKeys.getPrivate(), platform, platformKeys.getPublic(), true, null);
            tlsKeys = newKeyPair();
            List<GeneralName> names = new ArrayList<>();
            for (String host : tlsHosts) {
                names.add(new GeneralName(host.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, host));
            }
            // The TLS certificate is self-signed, with its own name and key as issuer, unlike a
            // public host certificate that chains to a public root. Only clients using
            // clientContext, or this JVM after trustInJvm, accept it.
            tlsCert = sign(new X500Name("CN=" + tlsHosts.get(0)), tlsKeys.getPrivate(), new X500Name("CN=" + tlsHosts.get(0)),
                    tlsKeys.getPublic(), false, new GeneralNames(names.toArray(new GeneralName[0])));
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the local certificates", e);
        }
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(X500Name issuer, PrivateKey issuerKey, X500Name subject, PublicKey subjectKey,
                                        boolean ca, GeneralNames altNames) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(63, RANDOM).add(BigInteger.ONE), new Date(now - TimeUnit.HOURS.toMillis(1)),
                new Date(now + TimeUnit.DAYS.toMillis(3650)), subject, subjectKey);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (altNames != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, altNames);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    public X509Certificate getPlatformCertificate() {
        return platformCert;
    }

    PrivateKey getPlatformKey() {
        return platformKeys.getPrivate();
    }

    public X509Certificate getTlsCertificate() {
        return tlsCert;
    }

    /**
     * A new key pair and a certificate for it issued by the platform, packed as PKCS#12 with the device number as
     * password (the form the wallet SDK stores and opens).
     */
    IssuedCert issueWalletCert(String walletId, String deviceNo) {
        try {
            KeyPair keys = newKeyPair();
            X509Certificate cert = sign(X500Name.getInstance(platformCert.getSubjectX500Principal().getEncoded()),
                    platformKeys.getPrivate(), new X500Name("CN=" + walletId + ",OU=" + deviceNo), keys.getPublic(),
                    false, null);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("wallet", keys.getPrivate(), deviceNo.toCharArray(),
                    new java.security.cert.Certificate[]{cert, platformCert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, deviceNo.toCharArray());
            return new IssuedCert(cert, out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("cannot issue a wallet certificate", e);
        }
    }

    /**
     * The certificate a request came with, when the platform issued it and it is in date; null otherwise.
     */
    X509Certificate readIssued(byte[] der) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            cert.verify(platformKeys.getPublic());
            cert.checkValidity();
            return cert;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The server side of TLS: the TLS certificate and its key.
     */
    SSLContext serverContext() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] password = "local".toCharArray();
            store.setKeyEntry("tls", tlsKeys.getPrivate(), password, new java.security.cert.Certificate[]{tlsCert});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, RANDOM);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the server TLS context", e);
        }
    }

    /**
     * Client side: an SSL context trusting the local servers' TLS certificates and the JDK's roots.
     */
    public SSLContext clientContext() {
        try {
            TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaults.init((KeyStore) null);
            X509TrustManager system = null;
            for (TrustManager manager : defaults.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    system = (X509TrustManager) manager;
                }
            }
            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null, null);
            X509Certificate[] locals;
            synchronized (TRUSTED) {
                if (!TRUSTED.contains(tlsCert)) {
                    TRUSTED.add(tlsCert);
                }
                locals = TRUSTED.toArray(new X509Certificate[0]);
            }
            for (int i = 0; i < locals.length; i++) {
                own.setCertificateEntry("local-tls-" + i, locals[i]);
            }
            TrustManagerFactory local = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            local.init(own);
            X509TrustManager ownManager = (X509TrustManager) local.getTrustManagers()[0];
            X509TrustManager fallback = system;
            X509TrustManager both = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    fallback.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        ownManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (fallback == null) {
                            throw e;
                        }
                        fallback.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] roots = fallback == null ? new X509Certificate[0] : fallback.getAcceptedIssuers();
                    X509Certificate[] all = Arrays.copyOf(roots, roots.length + locals.length);
                    System.arraycopy(locals, 0, all, roots.length, locals.length);
                    return all;
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{both}, RANDOM);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the client TLS context", e);
        }
    }

    /**
     * Makes HttpsURLConnection (and so Volley's HurlStack) and SSLContext's default trust the local TLS certificate.
     */
    public void trustInJvm() {
        SSLContext context = clientContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    static final class IssuedCert {
        final X509Certificate certificate;
        final byte[] pkcs12;

        IssuedCert(X509Certificate certificate, byte[] pkcs12) {
            this.certificate = certificate;
            this.pkcs12 = pkcs12;
        }
    }
}
