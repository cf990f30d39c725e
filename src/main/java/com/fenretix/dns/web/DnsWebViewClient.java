/*
 * Loads eligible WebView pages itself, resolving each host through DNSResolver instead of letting
 * the WebView resolve it. shouldInterceptRequest first asks the optional interceptor, then
 * isAllowDNSResolve, then recursiveRequest. recursiveRequest swaps the host for a resolved IP,
 * keeps the real name in the Host header, checks HTTPS certificates against that name, and follows
 * 3xx redirects by calling itself. The final connection becomes a WebResourceResponse carrying
 * MIME, charset, status and headers. A null result or any exception falls back to the default
 * WebViewClient handling. shouldOverrideUrlLoading keeps every navigation in the same view.
 */
package com.fenretix.dns.web;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.pdns.DNSResolver;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Function;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DnsWebViewClient extends WebViewClient {

    private static final String TAG = "WEBOX-DNS-WEB";

    private final DNSResolver dnsResolver;

    /**
     * Optional filter: when set and it returns false for a URL, that request gets default
     * handling. The no-argument constructor leaves it null, so every request is considered.
     */
    private Function<Uri, Boolean> interceptor;

    public DnsWebViewClient(Function<Uri, Boolean> interceptor) {
        this.interceptor = interceptor;
        dnsResolver = DNSResolver.getInstance();
    }

    public DnsWebViewClient() {
        dnsResolver = DNSResolver.getInstance();
    }

    /**
     * Any 3xx counts, including 304; a 304 normally has no Location header, so recursiveRequest
     * then returns null.
     */
    private boolean needRedirect(int statusCode) {
        return statusCode >= 300 && statusCode < 400;
    }

    @Description("是否允许DNS解析")
    public boolean isAllowDNSResolve(WebResourceRequest request) {
        String scheme = request.getUrl().getScheme().trim();
        String method = request.getMethod();
        String path = request.getUrl().getPath();
        if(TextUtils.isEmpty(path)){
            return false;
        }
        // The extension runs from the last dot of the whole path, so /a/index.html gives .html,
        // while /v1.2/page gives ".2/page" and is rejected.
        int postfixIndex = path.lastIndexOf(".");
        if(postfixIndex==-1){
            return false;
        }
        String postfix = path.substring(postfixIndex);
        if(TextUtils.isEmpty(postfix)){
            return false;
        }
        // Each flag includes the one before it, so only a GET over http or https for a .html or
        // .shtml path returns true.
        boolean isProtocolAllow = (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        boolean isMethodAllow = isProtocolAllow && method.equalsIgnoreCase("get");
        boolean isPostfixAllow = isMethodAllow && (postfix.equalsIgnoreCase(".html") || postfix.equalsIgnoreCase(".shtml"));
        return isPostfixAllow;
    }


    /**
     * Returns a connected HttpURLConnection for the first non-redirect response. Returns null when
     * no IP resolves, a redirect comes with cookie headers, Location is missing, or any exception
     * or redirect loop occurs.
     */
    public URLConnection recursiveRequest(String path, Map<String, String> headers, String referer) {
        try {
            URL url = new URL(path);
            // IPv4 is preferred; an IPv6 result is bracketed so it fits in a URL authority, e.g.
            // 2001:db8::1 becomes [2001:db8::1].
            String ip = dnsResolver.getIPV4ByHost(url.getHost());
            if(TextUtils.isEmpty(ip)){
                String ipv6 = dnsResolver.getIPV6ByHost(url.getHost());
                if(!TextUtils.isEmpty(ipv6)){
                    if(ipv6.contains("[") || ipv6.contains("]")){
                        ip = ipv6;
                    }else {
                        ip = "[" + ipv6 + "]";
                    }
                }
            }
            if (!TextUtils.isEmpty(ip)) {
                Log.d(TAG, String.format(Locale.CHINA, "get IP: %s for host: %s from pdns resolver success!", ip, url.getHost()));
                String newPath = path.replaceFirst(url.getHost(), ip);
                URL ipV6url = new URL(newPath);
                HttpURLConnection httpURLConnection = (HttpURLConnection) ipV6url.openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        httpURLConnection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // This is set after the copied request headers so it overrides them. The URL now
                // names an IP, so this header is the only place the server sees the real hostname.
                httpURLConnection.setRequestProperty("Host", url.getHost());
                httpURLConnection.setConnectTimeout(30 * 1000);
                httpURLConnection.setReadTimeout(30 * 1000);
                // Redirects are handled here so that each hop's host is resolved again through
                // DNSResolver.
                httpURLConnection.setInstanceFollowRedirects(false);
                if (httpURLConnection instanceof HttpsURLConnection) {
                    final HttpsURLConnection httpsConnection = (HttpsURLConnection) httpURLConnection;
                    httpsConnection.setSSLSocketFactory(new TlsSniSocketFactory(httpsConnection));
                    // Default verification would compare the certificate with the IP in the URL.
                    // This checks it against the Host header instead, falling back to the URL host
                    // if that header is absent.
                    httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            String realHost = httpsConnection.getRequestProperty("Host");
                            if (null == realHost) {
                                realHost = httpsConnection.getURL().getHost();
                            }
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(realHost, sslSession);
                        }
                    });
                }
                // The request is sent here; network failures throw IOException, which is logged
                // below and yields null.
                int code = httpURLConnection.getResponseCode();
                if (needRedirect(code)) {
                    // If the request headers carry cookies (as DnsWebUtils.containCookie decides),
                    // the redirect is not followed and the WebView loads the page itself.
                    if(DnsWebUtils.containCookie(headers)){
                        httpURLConnection.disconnect();
                        return null;
                    }
                    String location = httpURLConnection.getHeaderField("Location");
                    if(null == location){
                        location = httpURLConnection.getHeaderField("location");
                    }
                    httpURLConnection.disconnect();
                    if(location!=null){
                        if (!location.startsWith("http://") && !location.startsWith("https://")) {
                            //某些时候会省略host，只返回后面的path，所以需要补全url
                            URL origin = new URL(path);
                            location = new URL(origin, location).toString();
                        }
                        Log.d(TAG, "code:"+code+"; location:" + location + "; path" + path);
                        // Every hop reuses the same headers; an endless redirect chain ends in the
                        // StackOverflowError caught below.
                        return recursiveRequest(location, headers, path);
                    }
                    return null;
                } else {
                    Log.d(TAG, "redirect finish");
                    return httpURLConnection;
                }
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "recursiveRequest MalformedURLException", e);
        } catch (IOException e) {
            Log.w(TAG, "recursiveRequest IOException", e);
        } catch (Exception e) {
            Log.w(TAG, "unknow exception", e);
        } catch (StackOverflowError e) {
            Log.w(TAG, "recursiveRequest redirect loop");
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if(interceptor!=null && !interceptor.apply(request.getUrl())){
            return super.shouldInterceptRequest(view, request);
        }
        Map<String, String> headers = request.getRequestHeaders();
        String path = request.getUrl().toString();
        Log.d(TAG, "url:" + path);
        if (isAllowDNSResolve(request)) {
            try {
                // The first hop has no referer.
                URLConnection URLConnection = recursiveRequest(path, headers, null);
                if (URLConnection == null) {
                    Log.e(TAG, "connection null");
                    return super.shouldInterceptRequest(view, request);
                }
                String contentType = URLConnection.getContentType();
                String mime = DnsWebUtils.getMime(contentType);
                String charset = DnsWebUtils.getCharset(contentType);
                HttpURLConnection httpURLConnection = (HttpURLConnection) URLConnection;
                int statusCode = httpURLConnection.getResponseCode();
                String message = httpURLConnection.getResponseMessage();
                Set<String> headerFiledSet = httpURLConnection.getHeaderFields().keySet();
                Log.d(TAG, String.format(Locale.CHINA, "code: %d; mime: %s; charset: %s", httpURLConnection.getResponseCode(), mime, charset));
                // A response cannot be built without a MIME type, so the page is left to the
                // WebView.
                if (TextUtils.isEmpty(mime)) {
                    Log.e(TAG, "no MIME");
                    return super.shouldInterceptRequest(view, request);
                } else {
                    // Text types with no charset get the device's default charset name; binary
                    // types keep it empty.
                    if(!DnsWebUtils.isBinaryRes(mime) && TextUtils.isEmpty(charset)){
                        charset = Charset.defaultCharset().displayName();
                    }
                    // The WebView reads the body from this stream.
                    WebResourceResponse response = new WebResourceResponse(mime, charset, httpURLConnection.getInputStream());
                    response.setStatusCodeAndReasonPhrase(statusCode, message);
                    Map<String, String> responseHeader = new HashMap<>();
                    // getHeaderField returns only the last value when a header repeats, so
                    // multi-valued headers keep one value.
                    for (String item : headerFiledSet) {
                        responseHeader.put(item, httpURLConnection.getHeaderField(item));
                    }
                    response.setResponseHeaders(responseHeader);
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        //当前 WebView 加载网页url
        view.loadUrl(request.getUrl().toString());
        // Returning true marks the navigation as handled; loading it here sends its requests
        // through shouldInterceptRequest again.
        return true;
    }


}
