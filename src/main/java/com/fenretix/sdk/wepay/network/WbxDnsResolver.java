package com.fenretix.sdk.wepay.network;

import android.text.TextUtils;

import com.alibaba.pdns.DNSResolver;
import com.fenretix.sdk.wepay.BuildConfig;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.volley.oio.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Default resolver of the wallet's network: HTTPDNS first (falling back to the system resolver
 * when it has no answer), or the system resolver alone. A network failure switches between the
 * two (runSwitchResolver), so the next requests try the other one.
 */
public final class WbxDnsResolver implements Dns {

    public static final Dns DEFAULT = new WbxDnsResolver();

    private static final AtomicBoolean USE_HTTP_DNS = new AtomicBoolean(true);
    private static final AtomicBoolean HTTP_DNS_READY = new AtomicBoolean(false);

    private WbxDnsResolver() {
    }

    public static void runSwitchResolver() {
        boolean useHttpDns;
        do {
            useHttpDns = USE_HTTP_DNS.get();
        } while (!USE_HTTP_DNS.compareAndSet(useHttpDns, !useHttpDns));
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        if (USE_HTTP_DNS.get()) {
            String ip = httpDns().getIPV4ByHost(host);
            if (!TextUtils.isEmpty(ip)) {
                return Collections.singletonList(InetAddress.getByName(ip));
            }
        }
        return Arrays.asList(InetAddress.getAllByName(host));
    }

    private static DNSResolver httpDns() {
        if (!HTTP_DNS_READY.get()) {
            synchronized (WbxDnsResolver.class) {
                if (!HTTP_DNS_READY.get()) {
                    DNSResolver.Init(WbxContext.getInstance().getApplicationContext(),
                            BuildConfig.DNS_ACCOUNT_ID, BuildConfig.DNS_ACCESS_KEY_ID, BuildConfig.DNS_ACCESS_KEY_SECRET);
                    HTTP_DNS_READY.set(true);
                }
            }
        }
        return DNSResolver.getInstance();
    }
}
