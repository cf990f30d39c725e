/*
 * Keeps one lazily created network object per process and rebuilds its OIO client whenever the
 * client's inputs change. getOIO compares the Dns and timeout captured at the last build with the
 * current values in WbxSdkConstants.Http, and rebuilds if either differs. setEnvironment rebuilds
 * at once for the new environment. The methods that read or replace the client are synchronized on
 * the instance, so the values that build writes to mDns and mTimeoutMillis always match mOIO.
 */
package com.fenretix.sdk.wepay.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.DefaultRetryPolicy;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.volley.oio.Dns;
import com.fenretix.volley.oio.OIO;

import java.net.MalformedURLException;

/**
 * The wallet's network singleton. It holds the OIO client for the current environment, with the
 * request and response rewriting, the headers, and WbxSdkConstants.Http's Dns and timeout. A new
 * client is built when the environment, the Dns or the timeout changes; WePayApi notices the new
 * client on its next call.
 */
public final class WbxNetworkImpl {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private static volatile WbxNetworkImpl sInstance;

    /**
     * Null until setEnvironment is called; until then, WbxSdkConstants.INSTANCE's environment is
     * used.
     */
    private WbxSdkConstants.Environment mEnvironment;
    private OIO mOIO;
    /**
     * Dns and timeout the current client was built with, kept only for getOIO's staleness check.
     */
    private Dns mDns;
    private long mTimeoutMillis;

    private WbxNetworkImpl() {
    }

    public static WbxNetworkImpl getInstance() {
        if (sInstance == null) {
            synchronized (WbxNetworkImpl.class) {
                if (sInstance == null) {
                    sInstance = new WbxNetworkImpl();
                }
            }
        }
        return sInstance;
    }

    public Context getContext() {
        return WbxContext.getInstance().getApplicationContext();
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized boolean isPro() {
        return currentEnvironment().isPro();
    }

    private WbxSdkConstants.Environment currentEnvironment() {
        return mEnvironment != null ? mEnvironment : WbxSdkConstants.INSTANCE.getEnvironment();
    }

    /**
     * Rebuilds immediately instead of waiting for getOIO, so the next request already uses the new
     * base url.
     */
    public synchronized void setEnvironment(WbxSdkConstants.Environment environment) {
        mEnvironment = environment;
        mOIO = build(environment);
    }

    public synchronized OIO getOIO() {
        // The Dns is compared by reference, so a different Dns object forces a rebuild even if it
        // behaves the same.
        if (mOIO == null
                || mDns != WbxSdkConstants.Http.getDns()
                || mTimeoutMillis != WbxSdkConstants.Http.getDefaultTimeoutToMillis()) {
            mOIO = build(currentEnvironment());
        }
        return mOIO;
    }

    private OIO build(WbxSdkConstants.Environment environment) {
        Context context = getContext();
        // Captured just before building, so getOIO compares against exactly the values this client
        // was made with.
        mDns = WbxSdkConstants.Http.getDns();
        mTimeoutMillis = WbxSdkConstants.Http.getDefaultTimeoutToMillis();
        // DefaultRetryPolicy(timeout, 0, 1f) means one attempt per request with no retries; the
        // timeout in milliseconds is cast to int.
        try {
            return new OIO.Builder(context)
                    .baseUrl(environment.getBaseUrl())
                    .dns(mDns)
                    .retryPolicy(new DefaultRetryPolicy((int) mTimeoutMillis, 0, 1f))
                    .responseBodyChecker(new WbxResponseBodyChecker())
                    .rewriteRequestBody(new WbxRewriteRequestBody(context))
                    .rewriteResponseBody(new WbxRewriteResponseBody(context))
                    .rewriteHeader(new WbxRewriteHeader())
                    .build();
        } catch (MalformedURLException e) {
            // A malformed base url is a configuration error and becomes an unchecked exception
            // that names the environment.
            throw new IllegalStateException("Bad base url of " + environment, e);
        }
    }
}
