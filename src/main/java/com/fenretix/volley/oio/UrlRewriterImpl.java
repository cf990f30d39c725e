/*
 * Rewrites each request URL so its host name is replaced by an address resolved through the given
 * Dns. Results are cached per host in a static map shared by all instances. One static timestamp
 * governs refreshes for every host, and any failure reports the exception to the Dns and falls
 * back to the unchanged URL.
 */
package com.fenretix.volley.oio;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.toolbox.HurlStack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UrlRewriterImpl implements HurlStack.UrlRewriter {
    private static final Map<String, List<InetAddress>> CACHE = new ConcurrentHashMap<>();
    private static final long MAX_LOOKUP_TIME = 60000L;
    private static volatile long sLastLookupTimer;
    private final Dns dns;
    private final long lookupTime;

    @Override
    @Nullable
    public String rewriteUrl(String originalUrl) {
        if (dns == null) return originalUrl;
        try {
            Uri uri = Uri.parse(originalUrl);
            List<InetAddress> inetAddressList = CACHE.get(uri.getHost());
            // A lookup happens when the shared timer has passed lookupTime or when this host has
            // no cached addresses; a lookup for any host resets the one timer.
            if (System.currentTimeMillis() - sLastLookupTimer > lookupTime
                    || inetAddressList == null || inetAddressList.isEmpty()) {
                sLastLookupTimer = System.currentTimeMillis();
                inetAddressList = dns.lookup(uri.getHost());
                CACHE.put(uri.getHost(), inetAddressList);
                Log.d("OIO-DNS", String.format("%s --UPDATE--> %s", uri.getHost(), inetAddressList));
            }

            if (inetAddressList == null || inetAddressList.isEmpty()) {
                return originalUrl;
            }

            String httpAddress;
            // The first non-null address with non-empty text is used, and IPv6 literals are
            // wrapped in brackets as URLs require; if no address qualifies, the original URL is
            // returned.
            for (InetAddress address : inetAddressList) {
                if (address == null) continue;
                httpAddress = address.getHostAddress();
                if (TextUtils.isEmpty(httpAddress)) continue;
                if (address instanceof Inet4Address) {
                    // Only the host part of the authority is swapped; path and query are kept.
                    return new URL(replaceHost(originalUrl, uri, httpAddress)).toString();
                } else if (address instanceof Inet6Address) {
                    return new URL(replaceHost(originalUrl, uri,
                            String.format("[%s]", httpAddress))).toString();
                }
            }
        } catch (Exception e) {
            Log.w("OIO-DNS", "", e);
            dns.onRewriteUrlException(e);
        }
        return originalUrl;
    }

    private static String replaceHost(String originalUrl, Uri uri, String address) {
        String host = uri.getHost();
        // The search starts after "//" and, when user info is present, after the following '@', so
        // the host text is matched past the user info; the port, path and query stay as they were.
        int from = originalUrl.indexOf("//") + 2;
        if (uri.getEncodedUserInfo() != null) from = originalUrl.indexOf('@', from) + 1;
        int start = originalUrl.indexOf(host, from);
        if (start < 0) return originalUrl;
        return originalUrl.substring(0, start) + address + originalUrl.substring(start + host.length());
    }

    public UrlRewriterImpl(Dns dns, long lookupTime) {
        this.dns = dns;
        // lookupTime is raised to at least 60000 ms, so an argument such as 5000 still gives a
        // one-minute refresh period.
        this.lookupTime = Math.max(lookupTime, MAX_LOOKUP_TIME);
    }
}
