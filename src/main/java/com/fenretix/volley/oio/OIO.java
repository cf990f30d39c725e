/*
 * Turns annotated API interfaces into working clients on top of a Volley RequestQueue. The
 * constructor parses the base URL, sets up a disk cache and a network stack from the Builder's
 * settings, and starts the queue. create returns a dynamic proxy whose interface calls each
 * produce an HttpCall bound to that queue, a tag, the retry policy and the rewrite and checker
 * hooks, while the parsed ServiceMethod for each interface method is built once and cached.
 * Requests can later be cancelled by tag, or by a filter that matches URLs against a method's GET
 * or POST path, and stop shuts the queue down.
 */
package com.fenretix.volley.oio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.fenretix.volley.oio.http.GET;
import com.fenretix.volley.oio.http.POST;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * android http client.
 * <pre>
 *     {@code
 *          String url = "http://127.0.0.1:8080/api";
 *          OIO oio = new Builder(this).baseUrl(url)
 *                  .build();
 *          oio.create(API.class, this)
 *                  .api("the test id")
 *                  .request(entity -> {
 *                      // http success return entity data.
 *                  }, error -> {
 *                      // http error.
 *                      Log.error(error);
 *                  });
 *     }
 * </pre>
 */
public class OIO {

    public static final int DEF_THREAD_POOL_SIZE = 4;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes of disk cache unless Builder.cache sets another size.
     */
    private final static int DEF_CACHE_SIZE_BYTES = 2 * 1024 * 1024;
    private static final String DEFAULT_CACHE_DIR = "OIO_CACHE";
    /**
     * Global switch read by OIORun to decide whether failed tasks are logged.
     */
    public static boolean debug;
    private final URL mBaseUrl;
    private final RequestQueue mRequestQueue;
    private final ResponseBodyChecker mResponseBodyChecker;
    private final RewriteHeader mRewriteHeader;
    private final RewriteRequestBody mRewriteRequestBody;
    private final RewriteResponseBody mRewriteResponseBody;
    private final RetryPolicy mRetryPolicy;
    /**
     * One parsed ServiceMethod per interface Method, shared by all proxies made from this
     * instance; filled only through loadServiceMethod.
     */
    private final Map<Method, ServiceMethod> serviceMethodCache = new ConcurrentHashMap<>();

    /**
     * The base URL is parsed first, so a malformed one throws before any cache directory is made
     * or queue thread started. When no cache directory was set, a folder under the context's cache
     * dir is used and written back into the builder. The queue is started here and runs until stop
     * is called.
     */
    private OIO(@NonNull Network network, @NonNull Builder builder) throws MalformedURLException {
        mBaseUrl = new URL(builder.baseUrl);
        mRewriteRequestBody = builder.rewriteRequestBody;
        mRewriteResponseBody = builder.rewriteResponseBody;
        mRewriteHeader = builder.rewriteHeader;
        mRetryPolicy = builder.retryPolicy;
        mResponseBodyChecker = builder.responseBodyChecker;
        builder.cacheFile = builder.cacheFile == null ? new File(builder.context.getCacheDir(), DEFAULT_CACHE_DIR) : builder.cacheFile;
        builder.cacheFile.mkdirs();
        DiskBasedCache cache = new DiskBasedCache(builder.cacheFile, builder.cacheSizeBytes);
        mRequestQueue = new RequestQueue(cache, network, builder.threadPoolSize, builder.delivery);
        mRequestQueue.start();
    }

    /**
     * Default network: a HurlStack whose URL rewriter uses the builder's Dns and lookup timeout
     * and the builder's SSL factory, and whose new connections are handed to oioHurlStack, when
     * set, before they are used. The pool keeps at most 1 MiB of reusable byte buffers.
     */
    private OIO(@NonNull Builder builder) throws MalformedURLException {
        this(new BasicNetwork(new HurlStack(
                new UrlRewriterImpl(builder.dns, builder.dnsLookupTimeout),
                builder.sslSocketFactory
        ) {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                if (builder.oioHurlStack != null) {
                    builder.oioHurlStack.onProxyConnection(connection);
                }
                return connection;
            }
        }, new ByteArrayPool(1024 * 1024)), builder);
    }

    /**
     * Builds a filter that matches queued requests whose URL contains the path from the GET or
     * POST annotation on apiClass's public method named api with exactly these parameter types.
     * Returns null when apiClass is null or api is empty, which cancelAll then ignores.
     */
    public static RequestQueue.RequestFilter filter(Class<?> apiClass, String api, Class... classes) {
        if (apiClass == null || TextUtils.isEmpty(api)) {
            return null;
        }

        return new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                boolean apply = false;
                if (request == null || TextUtils.isEmpty(request.getUrl())) {
                    return apply;
                }
                Method method = null;
                try {
                    // The method is looked up again on every apply call; when it is not found the
                    // exception is printed and the request does not match.
                    method = apiClass.getMethod(api, classes);
                    method.setAccessible(true);
                    Annotation[] annotations = method.getDeclaredAnnotations();
                    // The first GET or POST annotation found decides, and the test is a plain
                    // substring check, so a value of "/user" also matches a URL containing
                    // "/user/list". A method with neither annotation matches nothing.
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof POST)
                            return request.getUrl().contains(((POST) annotation).value());
                        if (annotation instanceof GET)
                            return request.getUrl().contains(((GET) annotation).value());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (method != null) {
                        method.setAccessible(false);
                    }
                }
                return apply;
            }
        };
    }

    /**
     * cancel the filter request.
     * <pre>
     *     {@code
     *         // 1、build a RequestFilter
     *         // test class
     *         class Hello {
     *              public void hello(String a, @Url String url) {
     *                  // ......
     *              }
     *              public void hello2(@Url String url) {
     *                  // ......
     *              }
     *         }
     *         // the RequestFilter object
     *         RequestFilter hello = OIO.filter(Hello.class, "hello", String.class, String.class);
     *     }
     * </pre>
     * 注意：该方法只能取消构造该{@link RequestQueue.RequestFilter}对象时符合条件的{@link Request}对象，对于调用该方法之后添加的{@link Request}对象无法批量取消。
     *
     * @param filter see {@link RequestQueue.RequestFilter}
     */
    public void cancelAll(RequestQueue.RequestFilter filter) {
        // A null filter is ignored rather than passed to the queue.
        if (mRequestQueue != null && filter != null) {
            mRequestQueue.cancelAll(filter);
        }
    }


    /**
     * Cancels all requests in this queue with the given tag. Tag must be non-null
     * and equality is by identity.
     * <p>
     * <strong>note: 请不要在{@link Request}对象实现了{@link Object#equals(Object)}方法的情况下使用该方法，否则可能导致逻辑异常。</strong>
     */
    public void cancelAll(Object tag) {
        // A null tag is ignored rather than passed to the queue.
        if (mRequestQueue != null && tag != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public <T> T create(Class<T> service) {
        // Uses the interface class itself as the tag given to each HttpCall.
        return create(service, service);
    }

    /**
     * 根据注解接口创建对应实例，
     * <pre>
     *     {@code
     *      String url = "http://127.0.0.1:8080/api";
     *      OIO oio = new Builder(this).baseUrl(url)
     *              .build();
     *      oio.create(API.class, this) // return new instance class.
     *              .api("the test id")
     *              .request(entity -> {
     *                  // http success return entity data.
     *              }, error -> {
     *                  // http error.
     *                  Log.error(error);
     *              });
     *     }
     * </pre>
     *
     * @param service 注解接口
     * @param tag     用于OIO和{@link Request}对象绑定，详见{@link #cancelAll(Object)}
     * @param <T>     注解接口的声明类型
     * @return 注解接口的实例
     */
    public <T> T create(Class<T> service, Object tag) {
        // Both checks run on each create call, before the proxy is built.
        if (!service.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Prevent API interfaces from extending other interfaces.
        if (service.getInterfaces().length > 0) {
            throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
        }
        final OIO oio = this;
        // With a null tag the interface class is used, the same tag create(Class) gives.
        final Object finalTag = tag == null ? service : tag;
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, os) -> {
                    // Methods declared on Object are answered by the proxy itself and never become
                    // requests: equals by identity, hashCode by identity hash, and any other, such
                    // as toString, as the interface name, "@" and the identity hash in hex.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == os[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return service.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                        }
                    }
                    // Every API call through the proxy builds a new HttpCall. The ServiceMethod for
                    // the method is parsed once and cached.
                    return new HttpCall<>(oio.mRequestQueue, finalTag, oio.mRetryPolicy, oio.loadServiceMethod(method), os, oio.mResponseBodyChecker, oio.mRewriteRequestBody, oio.mRewriteResponseBody, oio.mRewriteHeader);
                });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIO oio = (OIO) o;
        // Equality and hashCode depend only on the base URL, so two instances with separate queues
        // and hooks compare equal when their base URLs are equal.
        return Objects.equals(mBaseUrl, oio.mBaseUrl);
    }

    public URL getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mBaseUrl);
    }

    /**
     * Double-checked lookup: the lock-free read serves the common case, and the second read under
     * the lock makes two threads racing on a new Method share one ServiceMethod instead of each
     * building its own.
     */
    public ServiceMethod loadServiceMethod(Method method) {
        ServiceMethod result = serviceMethodCache.get(method);
        if (result != null) return result;

        synchronized (serviceMethodCache) {
            result = serviceMethodCache.get(method);
            if (result == null) {
                result = new ServiceMethod(this, method);
                serviceMethodCache.put(method, result);
            }
        }
        return result;
    }

    /**
     * 停止，释放资源
     */
    public void stop() {
        // Stops the queue's threads; nothing in this class starts the queue again afterwards.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    @Override
    public String toString() {
        return "OIO{" +
                "mBaseUrl=" + mBaseUrl +
                '}';
    }

    /**
     * Collects settings for OIO; each setter returns the same builder, and each build call creates
     * a new queue with its own threads.
     */
    public static final class Builder {

        private final Context context;
        private String baseUrl;
        /**
         * By default responses are delivered on the main thread.
         */
        private ResponseDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        private int threadPoolSize = DEF_THREAD_POOL_SIZE;
        private int cacheSizeBytes = DEF_CACHE_SIZE_BYTES;
        private File cacheFile;
        private RetryPolicy retryPolicy;
        private SSLSocketFactory sslSocketFactory;
        private Dns dns;
        private long dnsLookupTimeout;
        private OIOHurlStack oioHurlStack;
        private RewriteRequestBody rewriteRequestBody;
        private RewriteResponseBody rewriteResponseBody;
        private RewriteHeader rewriteHeader;
        private ResponseBodyChecker responseBodyChecker;

        /**
         * In this class the context is used only to find the default cache directory when cache
         * was not called.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * http base api path.
         *
         * @param baseUrl 服务器地址，大多数情况代表：http或https协议的hots:port段
         */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public OIO build() throws MalformedURLException {
            return new OIO(this);
        }

        /**
         * A supplied Network replaces the default stack, so dns, setDnsLookupTimeout,
         * sslSocketFactory and oioHurlStack have no effect on this path.
         */
        public OIO build(@NonNull Network network) throws MalformedURLException {
            return new OIO(network, this);
        }

        /**
         * A null directory still falls back to the default folder, but the size given here is
         * kept.
         */
        public Builder cache(File cacheDir, int sizeBytes) {
            this.cacheFile = cacheDir;
            this.cacheSizeBytes = sizeBytes;
            return this;
        }

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public Builder oioHurlStack(OIOHurlStack oioHurlStack) {
            this.oioHurlStack = oioHurlStack;
            return this;
        }

        public Builder responseBodyChecker(ResponseBodyChecker responseBodyChecker) {
            this.responseBodyChecker = responseBodyChecker;
            return this;
        }

        public Builder responseDelivery(ResponseDelivery delivery) {
            this.delivery = delivery;
            return this;
        }

        public Builder retryPolicy(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public Builder rewriteHeader(RewriteHeader rewriteHeader) {
            this.rewriteHeader = rewriteHeader;
            return this;
        }

        public Builder rewriteRequestBody(RewriteRequestBody rewriteRequestBody) {
            this.rewriteRequestBody = rewriteRequestBody;
            return this;
        }

        public Builder rewriteResponseBody(RewriteResponseBody rewriteResponseBody) {
            this.rewriteResponseBody = rewriteResponseBody;
            return this;
        }

        /**
         * Handed to the URL rewriter together with dns; stays zero unless set.
         */
        public Builder setDnsLookupTimeout(long dnsLookupTimeout) {
            this.dnsLookupTimeout = dnsLookupTimeout;
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }
    }

}
