package com.alibaba.pdns;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for Alibaba public DNS's com.alibaba.pdns.DNSResolver (not served by any registry
 * here): answers from the system resolver instead of the HTTP DNS service.
 */
public class DNSResolver {
    private static final DNSResolver INSTANCE = new DNSResolver();

    private DNSResolver() {
    }

    /**
     * The real service is set up with the account and its access key; the system resolver needs
     * nothing, so this only accepts the call.
     */
    public static void Init(Context context, String accountId, String accessKeyId, String accessKeySecret) {
    }

    public static DNSResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The host's first IPv4 address, or null when it has none.
     */
    public String getIPV4ByHost(String host) {
        return firstAddress(host, Inet4Address.class);
    }

    /**
     * The host's first IPv6 address, or null when it has none.
     */
    public String getIPV6ByHost(String host) {
        return firstAddress(host, Inet6Address.class);
    }

    private String firstAddress(String host, Class<? extends InetAddress> family) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (family.isInstance(address)) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }
}
