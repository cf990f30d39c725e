/*
 * Turns a ServiceMethod plus one call's arguments into a single GsonRequest and runs it on a
 * Volley RequestQueue, either asynchronously with listeners or synchronously by blocking until a
 * listener fires or a timeout passes. At construction, parameter annotations are collected first.
 * The URL is then built by filling "@{}" path placeholders from arguments, prefixing the client's
 * base URL for relative paths, optionally encoding existing query values and appending @QueryMap
 * entries. RequestFactory creates the request once, and both execute forms reuse it. Synchronous
 * execute uses a Handler on a shared HandlerThread as the lock between Volley's listeners and a
 * per-call waiting task.
 */
package com.fenretix.volley.oio;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fenretix.volley.InvalidationRequestError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.fenretix.volley.oio.http.Body;
import com.fenretix.volley.oio.http.PartMap;
import com.fenretix.volley.oio.http.QueryMap;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 把原本在回调中完美的结果再转化为可以调用服务拿到的结果。
 * @param <T> 请求体的类型
 * @param <R> 服务调用放返回的
 */
class HttpCall<T, R> implements Call<R> {
    /**
     * Added to the request timeout: the task's own wait gets one DELAY and the outer get two, so
     * the task normally returns its own timeout response before the outer get gives up.
     */
    private static final long DELAY = 100L;
    private static final String PATH_PLACEHOLDER = "@{}"; //请求地址中，请求参数的占位符

    /**
     * One thread is shared by every HttpCall; its Looper backs the Handler that execute() locks and
     * waits on. The wait itself runs on a thread of its own for each call, so synchronous calls
     * from different threads do not queue behind one another.
     */
    private static final HandlerThread HANDLER_THREAD = new HandlerThread(":OIO_HTTP_CALL_HANDLER_THREAD", 0);
    static {
        // Started once when the class loads, so execute can always obtain its Looper.
        HANDLER_THREAD.start();
    }

    private final RequestQueue mRequestQueue;
    private final ServiceMethod mServiceMethod;
    private final GsonRequest<R, T> mRequest;
    private final Object[] mArgs;
    /**
     * Keyed by annotation type, so Body, QueryMap and PartMap each hold at most one parameter; a
     * later parameter with the same annotation replaces an earlier one.
     */
    private final Map<Class<? extends Annotation>, Pair<Annotation, Object>> mRequestParameterMap;

    public HttpCall(RequestQueue requestQueue,
                    Object httpCallTag,
                    RetryPolicy retryPolicy,
                    ServiceMethod serviceMethod,
                    Object[] args,
                    ResponseBodyChecker responseBodyChecker,
                    RewriteRequestBody requestBody,
                    RewriteResponseBody responseBody,
                    RewriteHeader rewriteHeader) {
        this.mRequestQueue = requestQueue;
        this.mServiceMethod = serviceMethod;
        this.mArgs = args;
        // Must be filled before getUrl runs on the next line, because building the query string
        // reads the QueryMap entry from this map.
        this.mRequestParameterMap = getRequestParameterMap(serviceMethod, args);
        this.mRequest = RequestFactory.create(serviceMethod.getRequestMethod(), getUrl(),
                mRequestParameterMap, serviceMethod, responseBodyChecker, requestBody, responseBody, rewriteHeader);

        // Without a retry policy the request keeps whatever policy RequestFactory gave it.
        if(retryPolicy != null){
            this.mRequest.setRetryPolicy(retryPolicy);
        }

        // The tag lets the same object be used to find or cancel this request in the Volley queue.
        this.mRequest.setTag(httpCallTag);
    }

    /**
     * 获取该调用的请求地址。
     */
    public static String callUrl(HttpCall call){
        // Rebuilds the URL from the service method and arguments on every call rather than reading
        // a stored value.
        return call.getUrl();
    }

    private Pair<String, String> getParameterPair(boolean encoded, String key, String value) {
        // Either the annotation's encoded flag or the service-wide flag turns on UTF-8 URL
        // encoding of the value only; the key is never encoded, and if encoding fails the raw
        // value is kept.
        if (encoded || this.mServiceMethod.isNeedUrlEncoded()) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return new Pair<String, String>(key, value);
    }

    private Map<Class<? extends Annotation>, Pair<Annotation, Object>> getRequestParameterMap(ServiceMethod serviceMethod, Object[] args) {
        Method method = serviceMethod.getMethod();
        Map<Class<? extends Annotation>, Pair<Annotation, Object>> requestParameterMap =
                new HashMap<Class<? extends Annotation>, Pair<Annotation, Object>>();

        Annotation[][] annotationss = method.getParameterAnnotations();
        for (int i = 0; i < annotationss.length; i++) {
            // args is indexed in step with the method's parameters, one entry per parameter.
            Object arg = args[i];
            for (int j = 0; j < annotationss[i].length; j++) {
                Annotation annotation = annotationss[i][j];
                if (annotation instanceof Body) {
                    requestParameterMap.put(Body.class, new Pair<Annotation, Object>(annotation, arg));
                }
                if (annotation instanceof QueryMap) {
                    requestParameterMap.put(QueryMap.class, new Pair<Annotation, Object>(annotation, arg));
                }
                if (annotation instanceof PartMap) {
                    requestParameterMap.put(PartMap.class, new Pair<Annotation, Object>(annotation, arg));
                }
            }
        }
        return requestParameterMap;
    }

    /**
     * 拿到真正的请求地址
     */
    private String getUrl() {
        // Path placeholders are filled first, so the scheme check and base-URL prefixing below see
        // the finished path.
        String url = this.mServiceMethod.getPath();
        Queue<Integer> pathIndex = this.mServiceMethod.getPathIndexList();
        if (!pathIndex.isEmpty()) {
            url = this.injectPath(url, pathIndex, this.mArgs);
        }

        StringBuilder resUrl = new StringBuilder();
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String schame = uri.getScheme();
        // A relative path is appended to the client's base URL as is, so any slash between them
        // has to come from one side or the other.
        if (TextUtils.isEmpty(schame)) {//没有带schame
            resUrl.append(this.mServiceMethod.getClient().getBaseUrl()).append(this.replaceQueryParameterForPath(url));
        } else {
            resUrl.append(schame).append("://").append(host);
            final String pathUrl = uri.toString();
            url = pathUrl.substring(pathUrl.lastIndexOf(host) + host.length());
            if (!TextUtils.isEmpty(url)) {
                resUrl.append(this.replaceQueryParameterForPath(url));
            }
        }

        return resUrl.toString();
    }

    private String injectPath(String url, Queue<Integer> pathIndex, Object[] args) {
        // Fills one placeholder per call and recurses: for "u/@{}/i/@{}" with index queue [0, 2]
        // and args ["7", x, "9"], the first pass gives "u/7/i/@{}" and the second "u/7/i/9".
        int firstPathIndex = url.indexOf(PATH_PLACEHOLDER);
        if (firstPathIndex == -1) {//没有路径
            return url;
        } else {
            Integer index = pathIndex.peek();//if you want to get the first element in queue, you can use the peek() method
            // Stopping early leaves any remaining placeholders in the URL as literal text.
            if (index == null || args == null) {//请求地址上无路径参数[无路径参数就不会存index值]
                return url;
            } else if (index >= args.length) { //路径参数下标大于传进来的参数个数，属于边界情况。
                return url;
            }
            firstPathIndex += PATH_PLACEHOLDER.length();
            //1.String.substring的妙用
            //2.queue每次poll发现第一个元素返回并从queue里移除,所以后续的queue,是少掉第一个路径参数元素的
            String fronString = url.substring(0, firstPathIndex).replace(PATH_PLACEHOLDER, args[pathIndex.poll()].toString());
            //3.String拼接是新建String，而不影响原来的string
            url = fronString + url.substring(firstPathIndex);
            return this.injectPath(url, pathIndex, args);
        }
    }

    private String replaceQueryParameterForPath(String url) {
        // With encoding on, each existing query value is encoded, so "p?x=a b&y" becomes
        // "p?x=a+b&y".
        if (this.mServiceMethod.isNeedUrlEncoded() && url.contains("?")) {
            String baseurl = url.substring(0, url.indexOf("?") + 1);   //dfasdfa?
            String suffix = url.substring(url.indexOf("?") + 1);       //a=sdaf&b=adsf&c=adsf
            StringBuilder builder = new StringBuilder(baseurl);
            if (suffix.contains("&")) {
                String[] params = suffix.split("&");
                for (int i = 0; i < params.length; i++) {
                    // The limit of 2 keeps any further '=' inside the value, so "k=a=b" encodes
                    // "a=b" as the value.
                    String[] keyAndValue = params[i].split("=", 2);
                    try {
                        // Parameters without '=' are copied unchanged.
                        if (keyAndValue.length < 2) {
                            builder.append(params[i]);
                        } else {
                            builder.append(keyAndValue[0]).append("=").append(URLEncoder.encode(keyAndValue[1], "UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (i < params.length - 1) {
                        builder.append("&");
                    }
                }
            } else if (suffix.contains("=")) {
                //只有一个参数时，同样编码其值
                int equalIndex = suffix.indexOf("=");
                try {
                    builder.append(suffix, 0, equalIndex + 1)
                            .append(URLEncoder.encode(suffix.substring(equalIndex + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                builder.append(suffix);
            }
            url = builder.toString();
        }
        // LinkedHashMap keeps the iteration order of the supplied QueryMap.
        Map<String, String> querymap = new LinkedHashMap<String, String>();
        Pair<Annotation, Object> querymappair = this.mRequestParameterMap.get(QueryMap.class);
        if (querymappair != null) {
            QueryMap querymapannotatin = (QueryMap) querymappair.first;
            Object qmapvalue = querymappair.second;
            // A @QueryMap argument that is null or not a Map is rejected with
            // IllegalArgumentException.
            if (qmapvalue instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, String> qmaps = (Map<String, String>) qmapvalue;
                Set<Map.Entry<String, String>> sets = qmaps.entrySet();
                Iterator<Map.Entry<String, String>> iterator = sets.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    Pair<String, String> pair = getParameterPair(querymapannotatin.encoded(), entry.getKey(), entry.getValue());
                    querymap.put(pair.first, pair.second);
                }
            } else {
                throw new IllegalArgumentException("If using @QueryMap annotation, the value must be Map<String,String");
            }
        }
        //集合拼接用StringBuilder
        Iterator<Map.Entry<String, String>> iterator = querymap.entrySet().iterator();
        StringBuilder builder = new StringBuilder(url);
        if (iterator.hasNext()) {
            // The first appended entry is preceded by "?" when the URL has none, otherwise by "&"
            // unless the URL already ends with '&'; "p" plus {a=1, b=2} gives "p?a=1&b=2".
            if (TextUtils.isEmpty(url) || url.lastIndexOf("?") == -1) {
                builder.append("?");
            } else {
                char[] urlchar = url.toCharArray();
                if (urlchar[urlchar.length - 1] != '&') {
                    builder.append("&");
                }
            }
        }
        // Entries are joined with '&' and no trailing separator.
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            String parameter = key + "=" + value;
            if (iterator.hasNext()) {
                parameter += "&";
            }
            builder.append(parameter);
        }
        return builder.toString();
    }

    @Override
    public Response<R> execute(){
        // Blocking on the main thread is refused before anything is queued.
        if(Looper.myLooper() == Looper.getMainLooper()){
            throw new NetworkOnMainThreadException();
        }

        // Stays TRUE until a listener runs; the task and the finally block both use it to tell
        // whether a result arrived.
        AtomicReference<Boolean> waitFlag = new AtomicReference<>(Boolean.TRUE);
        // The handler serves as the monitor that the listeners notify and the task waits on.
        final Handler handler = new Handler(HANDLER_THREAD.getLooper());
        this.mRequest.setTaskObject(handler);
        // The task runs on a new thread started below, not on the handler thread itself.
        FutureTask<AtomicReference<Response<R>>> futureTask = new FutureTask<>(() -> {
                    final AtomicReference<Response<R>> responseRef = new AtomicReference<>();
                    mRequest.setListener(
                            t -> {
                                responseRef.set(Response.success(t, null));
                                // notify and the flag update happen under the same lock, so the
                                // waiting task cannot resume until both are done and their order
                                // inside the block does not matter.
                                synchronized (handler){
                                    try{
                                        handler.notify();
                                        waitFlag.set(Boolean.FALSE);
                                    } catch (final Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            },
                            error -> {
                                responseRef.set(Response.error(error));
                                synchronized (handler){
                                    try{
                                        handler.notify();
                                        waitFlag.set(Boolean.FALSE);
                                    }catch (final Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });

                    mRequestQueue.add(mRequest);
                    synchronized (handler){
                        // wait returns without an exception when the time runs out; for a 2500ms
                        // request timeout it waits at most 2600ms.
                        final long timeout = DELAY + mRequest.getTimeoutMs();
                        try{
                            handler.wait(timeout);
                        }catch (final Exception ex){
                            if(OIO.debug){
                                Log.w("OIO-CALL", String.format("Object wait timeout = %dms", timeout), ex);
                            }
                        }
                    }

                    //如果超时后也没有被改变值
                    if(waitFlag.get()){
                        //那么久认为已经不可能会被链接打断认为超时
                        responseRef.set(Response.error(new InvalidationRequestError()));
                    }

                    return responseRef;
        });

        Response<R> response = null;
        // One DELAY longer than the task's wait, e.g. 2700ms for a 2500ms request timeout, so the
        // task can return its own error response first.
        final long timeout = 2L * DELAY + mRequest.getTimeoutMs();
        try{
            new Thread(futureTask, HANDLER_THREAD.getName()).start();
            // get yields the AtomicReference, then its Response; a timeout or failure here leaves
            // response null, and null is what the method returns.
            response = futureTask.get(timeout, TimeUnit.MILLISECONDS).get();
        }catch (final Exception ex){
            if(OIO.debug){
                Log.w("OIO-CALL", String.format("FutureTask timeout = %dms", timeout), ex);
            }
            // cancel(true) interrupts the task thread, which may still be inside wait.
            futureTask.cancel(true);
        }finally {
            // Wakes the task if no listener has run yet, so its thread is not left blocked after
            // this method gives up.
            if(waitFlag.get()){
                synchronized (handler){
                    handler.notify();
                }
            }
        }

        return response;
    }

    @Override
    public void execute(Response.Listener<R> listener, Response.ErrorListener errorListener) {
        // Listeners go straight onto the request and Volley delivers the result to them; nothing
        // blocks here.
        this.mRequest.setListener(listener, errorListener);
        this.mRequestQueue.add(this.mRequest);
    }

    @Override
    public ProtectedRequest request() {
        // mRequest is returned when set; otherwise a minimal ProtectedRequest with empty headers,
        // empty method and status -1, whose URI is parsed from callUrl on first use and cached.
        return this.mRequest == null ? new ProtectedRequest(){
            private Uri mUri;

            @Override
            public Map<String, String> headers() {
                return Collections.emptyMap();
            }

            @Override
            public boolean isHttps() {
                final String scheme = uri() != null ? uri().getScheme() : null;
                return "https".equalsIgnoreCase(scheme);
            }

            @Override
            public String method() {
                return "";
            }

            @Override
            public int statusCode() {
                return -1;
            }

            @Override
            public Uri uri() {
                if(mUri == null){
                    mUri = Uri.parse(HttpCall.callUrl(HttpCall.this));
                }

                return mUri;
            }
        } : this.mRequest;
    }
}
