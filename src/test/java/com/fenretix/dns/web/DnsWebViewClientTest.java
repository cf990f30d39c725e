/*
 * Tests DnsWebViewClient.shouldInterceptRequest against a real JDK HttpServer bound to 127.0.0.1.
 * Each test builds a GET request for a localhost URL and lets the client fetch it, while the
 * server records the method, path with query and chosen headers it received. The first test checks
 * the returned WebResourceResponse's MIME type, encoding, status and body. The second checks that
 * a 302 with a path-only Location is followed on the same server and that the final page is
 * returned.
 */
package com.fenretix.dns.web;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Job: DnsWebViewClient loads a GET page itself, connecting to the address the resolver gives
 * for the page's host and naming the host in the Host header.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsWebViewClientTest {

    static {
        // Android's HttpURLConnection sends a caller's Host header; the JVM's drops it unless this
        // is set before its first connection.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * Minimal main-frame GET with no gesture and no redirect; the header map is returned as given,
     * so the client sees exactly the caller's extra headers.
     */
    private static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Answers 200 with the given page as UTF-8 HTML. */
    private static void answerPage(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        // The declared length is the byte count of the UTF-8 body, not the character count, so the
        // fixed-length response matches what is written.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    @Test
    public void getPageIsLoadedFromResolvedAddressWithHostHeader() throws Exception {
        // Each handled request appends one line, and the whole list is compared, so any extra or
        // repeated request fails the test.
        List<String> seen = new ArrayList<>();
        // Bound to 127.0.0.1 only: the page is reached through the resolved address, not a name.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " Host=" + exchange.getRequestHeaders().getFirst("Host")
                    + " X-Page=" + exchange.getRequestHeaders().getFirst("X-Page"));
            answerPage(exchange, "<html>cashier</html>");
            // Closing the exchange completes the response and releases the connection.
            exchange.close();
        });
        server.start();
        try {
            // Port 0 at bind lets the system pick a free port; the URL names localhost so the
            // client has a host name to resolve.
            String url = "http://localhost:" + server.getAddress().getPort() + "/pay/index.html?id=7";
            // The WebView argument is null; the test still expects a complete response.
            WebResourceResponse response = new DnsWebViewClient()
                    .shouldInterceptRequest(null, get(url, Collections.singletonMap("X-Page", "cashier")));

            // The query string survives, the Host header carries the name localhost, and the
            // caller's X-Page header is forwarded.
            assertEquals(Collections.singletonList("GET /pay/index.html?id=7 Host=localhost X-Page=cashier"), seen);
            // The Content-Type text/html; charset=UTF-8 is expected to come back split into MIME
            // type and encoding.
            assertEquals("text/html", response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertEquals(200, response.getStatusCode());
            try (InputStream in = response.getData()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // Reads until read returns -1, copying only the n bytes each call filled.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                assertEquals("<html>cashier</html>", out.toString("UTF-8"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void redirectWithPathOnlyLocationStaysOnSameServer() throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Only the first path redirects; its Location has no scheme or host, so it has to be
            // resolved against the request URL.
            if (exchange.getRequestURI().getPath().equals("/pay/index.html")) {
                exchange.getResponseHeaders().add("Location", "/pay/next.html");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                answerPage(exchange, "<html>next</html>");
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/pay/index.html?id=7";
            WebResourceResponse response = new DnsWebViewClient()
                    .shouldInterceptRequest(null, get(url, Collections.singletonMap("X-Page", "cashier")));

            // Two requests in order; the second has no query string because the Location carries
            // none.
            assertEquals(Arrays.asList("GET /pay/index.html?id=7", "GET /pay/next.html"), seen);
            // The response handed back is the one after the redirect, not the 302.
            assertEquals(200, response.getStatusCode());
            try (InputStream in = response.getData()) {
                assertEquals("<html>next</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.stop(0);
        }
    }
}
