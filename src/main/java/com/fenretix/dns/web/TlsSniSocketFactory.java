package com.fenretix.dns.web;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for a connection whose URL holds an IP address. The TLS handshake names the
 * real host from the connection's Host header (SNI), so the server picks that host's certificate;
 * the certificate itself is checked against the same host by the connection's HostnameVerifier.
 */
public class TlsSniSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Read when the factory is made: the Host header is set before and can no longer be read once
     * the connection is connecting.
     */
    private final String peerHost;

    public TlsSniSocketFactory(HttpsURLConnection conn) {
        String host = conn.getRequestProperty("Host");
        this.peerHost = host != null ? host : conn.getURL().getHost();
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(plainSocket, peerHost, port, autoClose);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(peerHost)));
            sslSocket.setSSLParameters(parameters);
        }
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
