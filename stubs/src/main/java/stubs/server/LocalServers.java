package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the servers the app talks to, which cannot be had here (the wallet platform, the tracker's upload
 * paths on it, and the merchant server behind the WeCash base URL). Starts the {@link WalletServer} (HTTPS) and the
 * {@link MerchantServer} (HTTP) on 127.0.0.1 and points this JVM at them without touching the app:
 * <ul>
 * <li>the JVM trusts the wallet server's TLS certificate, made at start ({@link LocalCertificates#trustInJvm()});</li>
 * <li>{@link #resolve(String)} maps the wallet environments' fixed hosts to 127.0.0.1, for
 * {@code WbxSdkConstants.Http.setDns(...)};</li>
 * <li>the URLs then name no port, so this JVM's proxy selector sends HTTPS to those hosts, and to 127.0.0.1 on the
 * HTTPS port, through a local CONNECT tunnel to the wallet server. The wallet SDK's certificate download, which does
 * not go through its Dns, reaches the server the same way.</li>
 * </ul>
 * No outside host is contacted: every other host is left to the previous proxy selector untouched.
 */
public final class LocalServers {

    /**
     * The wallet environments' API hosts, as WbxSdkConstants.Environment names them.
     */
    public static final List<String> WALLET_HOSTS = Collections.unmodifiableList(Arrays.asList(
            "webox.pay.example", "dev-webox.pay.example", "qa-webox.pay.example", "uat-webox.pay.example"));

    private final LocalCertificates certificates;
    private final WalletServer wallet;
    private final MerchantServer merchant = new MerchantServer();
    private ServerSocket tunnel;
    private ProxySelector previousSelector;

    private LocalServers() {
        List<String> names = new ArrayList<>(WALLET_HOSTS);
        names.add("127.0.0.1");
        names.add("localhost");
        certificates = new LocalCertificates(names);
        wallet = new WalletServer(certificates);
    }

    /**
     * Starts both servers and the tunnel, makes this JVM trust the wallet server and routes the wallet hosts to it.
     */
    public static LocalServers start() throws IOException {
        LocalServers servers = new LocalServers();
        servers.wallet.start();
        servers.merchant.start();
        servers.startTunnel();
        servers.certificates.trustInJvm();
        servers.previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(servers.new WalletHostSelector(servers.previousSelector));
        return servers;
    }

    /**
     * Stops the servers and the tunnel and gives the JVM its previous proxy selector back.
     */
    public synchronized void stop() {
        if (ProxySelector.getDefault() instanceof WalletHostSelector) {
            ProxySelector.setDefault(previousSelector);
        }
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
        }
        wallet.stop();
        merchant.stop();
    }

    public WalletServer getWallet() {
        return wallet;
    }

    public MerchantServer getMerchant() {
        return merchant;
    }

    public LocalCertificates getCertificates() {
        return certificates;
    }

    /**
     * The wallet server's own address, for clients that name the port themselves.
     */
    public String getWalletDirectUrl() {
        return "https://127.0.0.1:" + wallet.getPort() + "/";
    }

    /**
     * The answer for {@code WbxSdkConstants.Http.setDns(host -> servers.resolve(host))}: 127.0.0.1 for the wallet
     * hosts; any other host is not resolved.
     */
    public List<InetAddress> resolve(String host) throws UnknownHostException {
        if (host != null && WALLET_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            return Collections.singletonList(InetAddress.getByAddress(host, new byte[]{127, 0, 0, 1}));
        }
        throw new UnknownHostException(host + " is not served locally");
    }

    private static boolean isWalletTarget(String host, int port) {
        return WALLET_HOSTS.contains(host.toLowerCase(Locale.ROOT))
                || ("127.0.0.1".equals(host) && (port == 443 || port == -1));
    }

    private final class WalletHostSelector extends ProxySelector {
        private final ProxySelector previous;

        WalletHostSelector(ProxySelector previous) {
            this.previous = previous;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && isWalletTarget(uri.getHost(), uri.getPort())) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress()));
            }
            return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            if (previous != null && !address.equals(tunnel.getLocalSocketAddress())) {
                previous.connectFailed(uri, address, e);
            }
        }
    }

    // ------------------------------------------------------------------------------------------ CONNECT tunnel

    private void startTunnel() throws IOException {
        tunnel = new ServerSocket();
        tunnel.bind(new InetSocketAddress("127.0.0.1", 0));
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client), "local-tunnel");
                } catch (IOException closed) {
                    return;
                }
            }
        }, "local-tunnel-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1.name()).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1.name()).split("\r\n")[0].split(" ");
            OutputStream out = client.getOutputStream();
            int colon = request.length > 1 ? request[1].lastIndexOf(':') : -1;
            if (request.length < 2 || !"CONNECT".equals(request[0]) || colon < 0
                    || !isWalletTarget(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket server = new Socket("127.0.0.1", wallet.getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> pipe(client, server), "local-tunnel-up");
            pipe(server, client);
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
